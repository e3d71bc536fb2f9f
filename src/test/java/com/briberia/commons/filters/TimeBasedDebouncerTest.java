/*
 * Checks that the debouncer reports ON only after the input has stayed ON for the duration, and
 * keeps reporting ON for the latch time after the input drops. It also checks that a break in the
 * ON input restarts the timing, and that turning the debouncer off through its manager MBean,
 * reached over a loopback JMX connection, passes raw input through. The constructor takes the ON
 * and OFF values first, and the inputs carry timestamps in milliseconds.
 */
package com.briberia.commons.filters;

import static org.junit.Assert.assertEquals;

import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.LoopbackJmxServer;

import java.lang.management.ManagementFactory;

import org.junit.Test;

public class TimeBasedDebouncerTest {

	private static final int ON = 1;

	private static final int OFF = 0;

	@Test
	public void onIsReportedAfterTheDurationAndHeldForTheLatch() {
		// duration 1 s, latch 2 s
		TimeBasedDebouncer debouncer = new TimeBasedDebouncer(ON, OFF, OFF, 1, 2);
		assertEquals(OFF, debouncer.setState(ON, 1000));
		assertEquals(OFF, debouncer.setState(ON, 1999));
		// ON was first seen at 1000, so 1000 + 1000 ms duration = 2000 is the first time ON is
		// reported; 1999 is one millisecond short.
		assertEquals(ON, debouncer.setState(ON, 2000));
		assertEquals(ON, debouncer.setState(OFF, 2500));
		assertEquals(ON, debouncer.setState(OFF, 4499));
		// OFF was first seen at 2500, and the 2000 ms latch holds ON until 2500 + 2000 = 4500, so
		// 4499 still reports ON.
		assertEquals(OFF, debouncer.setState(OFF, 4500));
	}

	@Test
	public void anInterruptedOnRestartsTheDuration() {
		TimeBasedDebouncer debouncer = new TimeBasedDebouncer(ON, OFF, OFF, 1, 2);
		assertEquals(OFF, debouncer.setState(ON, 100));
		// The OFF at 500 breaks the run, so timing starts again at 600 and ON appears at 600 +
		// 1000 = 1600, not at 1100.
		assertEquals(OFF, debouncer.setState(OFF, 500));
		assertEquals(OFF, debouncer.setState(ON, 600));
		assertEquals(OFF, debouncer.setState(ON, 1500));
		assertEquals(ON, debouncer.setState(ON, 1600));
	}

	@Test
	public void disablingThroughTheManagerMBeanLetsRawValuesThrough() throws Exception {
		TimeBasedDebouncer debouncer = new TimeBasedDebouncer(ON, OFF, OFF, 1, 0);
		LoopbackJmxServer server = new LoopbackJmxServer(ManagementFactory.getPlatformMBeanServer());
		TimeBasedDebouncerManagerMBean manager = (TimeBasedDebouncerManagerMBean) JmxConnectionManager.getInstance()
				.getMBeanProxy(server.url, TimeBasedDebouncerManagerMBean.MBEAN_NAME, TimeBasedDebouncerManagerMBean.class, 1000);

		manager.setEnabled(false);
		assertEquals(ON, debouncer.setState(ON, 1000));
		manager.setEnabled(true);
		// The reset comes before the next check, so with latch 0 the ON at 1000 is again short of
		// the 1 s duration and OFF is reported.
		debouncer.reset();
		assertEquals(OFF, debouncer.setState(ON, 1000));
	}
}
