/*
 * Checks that a DebouncingTimer runs its task once, and only after the delay has passed since the
 * last call in a burst of delayExecution calls.
 */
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
		}, 500);
		// The burst lasts twice the delay, with calls closer together than the delay.
		for (int i = 0; i < 10; i++) {
			timer.delayExecution();
			Thread.sleep(100);
		}
		// The last call was about 100 ms ago, well under the 500 ms delay, so the task can't have
		// run yet.
		assertEquals(0, runs.get());
		Thread.sleep(1000);
		// Ten calls spread over a full second end in a single run.
		assertEquals(1, runs.get());
	}
}
