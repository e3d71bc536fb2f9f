/*
 * Puts AtomicCaller instances with different times into a HashsetWatchDog and checks which of them
 * get a timeoutCallback within 200 ms. One test covers callers that are too recent, that never
 * expire, and that were removed before they came due. The other checks that a callback that throws
 * doesn't stop the watchdog from calling back the other callers.
 */
package com.briberia.commons.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.Test;

public class HashsetWatchDogTest {

	@Test
	public void onlyTimedOutCallersAreCalledBack() throws Exception {
		// A set is used because the test only asks which names were called back, not how many
		// times each was called.
		final Set<String> calledBack = new CopyOnWriteArraySet<String>();
		HashsetWatchDog<AtomicCaller> watchDog = new HashsetWatchDog<AtomicCaller>(5000, 20, "test watchdog");
		watchDog.insertAtomicTimer(caller("stale", System.currentTimeMillis() - 10000, calledBack));
		watchDog.insertAtomicTimer(caller("young", System.currentTimeMillis(), calledBack));
		// With INFINITE_TIME this caller must never be called back, however long the watchdog
		// runs.
		watchDog.insertAtomicTimer(caller("never", AtomicCaller.INFINITE_TIME, calledBack));
		AtomicCaller removed = caller("removed", 0, calledBack);
		watchDog.insertAtomicTimer(removed);
		// Its time of 0 is far in the past, so this caller would be due; removing it before the
		// 200 ms wait must keep it from being called back.
		watchDog.removeAtomicTimer(removed);
		Thread.sleep(200);
		assertEquals(1, calledBack.size());
		assertTrue(calledBack.contains("stale"));
	}

	@Test
	public void aFailingCallbackDoesNotStopTheWatchdog() throws Exception {
		// A list is used here so that repeated callbacks of the same caller can be counted.
		List<String> calledBack = new CopyOnWriteArrayList<String>();
		HashsetWatchDog<AtomicCaller> watchDog = new HashsetWatchDog<AtomicCaller>(5000, 20, "failing watchdog");
		watchDog.insertAtomicTimer(new AtomicCaller() {
			public long getAtomicTime() {
				return 0;
			}

			public void timeoutCallback() {
				throw new IllegalStateException("callback failed");
			}
		});
		watchDog.insertAtomicTimer(caller("stale", 0, calledBack));
		Thread.sleep(200);
		// At least two entries for "stale" show that the watchdog kept checking and calling back
		// after the other callback threw.
		assertTrue(calledBack.toString(), calledBack.size() >= 2);
	}

	/**
	 * Each caller reports a fixed time and adds its name to the collection when it is called back.
	 */
	private static AtomicCaller caller(final String name, final long time, final Collection<String> calledBack) {
		return new AtomicCaller() {
			public long getAtomicTime() {
				return time;
			}

			public void timeoutCallback() {
				calledBack.add(name);
			}
		};
	}
}
