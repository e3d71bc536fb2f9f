package com.briberia.commons.timer;

import static org.junit.Assert.assertEquals;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DebouncingTimerTest {

	@Test
	public void runsOnceAfterTheLastCall() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		DebouncingTimer timer = new DebouncingTimer(new TimerTask() {
			public void run() {
				runs.incrementAndGet();
			}
		}, 300);
		for (int i = 0; i < 5; i++) {
			timer.delayExecution();
			Thread.sleep(20);
		}
		assertEquals(0, runs.get());
		Thread.sleep(700);
		assertEquals(1, runs.get());
	}
}
