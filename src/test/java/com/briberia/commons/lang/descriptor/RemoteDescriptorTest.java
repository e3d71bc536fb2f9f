/*
 * Checks the RemoteDescriptor singleton's listeners. A reset marks the descriptor initialised,
 * keeps the given info list itself and calls the registered listeners. A listener added after
 * initialisation is called at once, the same listener added twice is called once, and a removed
 * listener hears nothing more.
 */
package com.briberia.commons.lang.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RemoteDescriptorTest {

	@Test
	public void resetTellsTheListenersAndLateListenersHearAtOnce() {
		final List<String> calls = new ArrayList<String>();
		RemoteDescriptor descriptor = RemoteDescriptor.getInstance();
		RemoteDescriptorListener early = new RemoteDescriptorListener() {
			public void descriptorUpdated(RemoteDescriptor d) {
				calls.add("early " + d.getBufferSize());
			}
		};
		descriptor.addListener(early);
		// This holds only if nothing earlier in the same JVM has reset the singleton.
		assertFalse(descriptor.isInitialised());

		List<RemoteDescriptorInfo> infos = Arrays.asList(new RemoteDescriptorInfo("id1", 1, 11, "10.0.0.1", 0, 512));
		descriptor.resetInfo(1024, infos);
		assertTrue(descriptor.isInitialised());
		assertSame(infos, descriptor.getInfos());

		RemoteDescriptorListener late = new RemoteDescriptorListener() {
			public void descriptorUpdated(RemoteDescriptor d) {
				calls.add("late " + d.getBufferSize());
			}
		};
		descriptor.addListener(late);
		descriptor.addListener(late);
		assertTrue(descriptor.removeListener(early));
		descriptor.resetInfo(2048, infos);
		// Trace: early hears 1024 at the first reset, and late hears 1024 once when added despite
		// the second add. Early was removed, so only late hears 2048.
		assertEquals(Arrays.asList("early 1024", "late 1024", "late 2048"), calls);
	}
}
