/*
 * Exercises a multi-threaded queue with a single overwrite slot in front of its FIFO contents.
 * sendOverwrite replaces the slot, get returns the slot before queued elements, and a timed get
 * returns null when nothing arrives. close wakes a blocked reader with Closed and refuses later
 * sends, but elements already queued can still be taken.
 */
package com.briberia.commons.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MTQueueOverwriteLastTest {

	@Test
	public void theOverwriteSlotComesFirstThenTheQueueInOrder() throws Exception {
		MTQueueOverwriteLast queue = new MTQueueOverwriteLast();
		queue.send("a");
		queue.send("b");
		queue.sendOverwrite("old");
		queue.sendOverwrite("new");
		// The two queued elements plus the one slot give 3; "old" was replaced by "new", so it
		// does not count.
		assertEquals(3, queue.size());
		assertEquals("new", queue.get());
		assertEquals("a", queue.get());
		assertEquals("b", queue.get(100));
		assertTrue(queue.isEmpty());
		// A timed get on an empty queue returns null after the wait instead of throwing.
		assertNull(queue.get(50));
	}

	@Test(timeout = 10000)
	public void closeWakesABlockedReaderThenRefusesGetsAndSends() throws Exception {
		final MTQueueOverwriteLast queue = new MTQueueOverwriteLast();
		final BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
		Thread reader = new Thread() {
			public void run() {
				try {
					outcome.add(queue.get());
				} catch (Exception e) {
					outcome.add(e);
				}
			}
		};
		reader.start();
		// Waits until the reader is parked inside the untimed get, so close is known to hit a
		// blocked reader rather than one that has not started yet.
		while (reader.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		queue.close();
		assertTrue(outcome.poll(5, TimeUnit.SECONDS) instanceof MTQueueOverwriteLast.Closed);
		try {
			queue.send("late");
			fail();
		} catch (MTQueueOverwriteLast.Closed expected) {
		}

		MTQueueOverwriteLast closedWithAnElement = new MTQueueOverwriteLast();
		closedWithAnElement.send("a");
		closedWithAnElement.close();
		// The element queued before close still comes out; only once the queue is empty do get and
		// get(0) throw Closed.
		assertEquals("a", closedWithAnElement.get());
		try {
			closedWithAnElement.get();
			fail();
		} catch (MTQueueOverwriteLast.Closed expected) {
		}
		try {
			closedWithAnElement.get(0);
			fail();
		} catch (MTQueueOverwriteLast.Closed expected) {
		}
	}
}
