/*
 * Tests MBeanConnector, which looks up an MBean by name at a host and port and reports mbeanFound
 * and mbeanLost to its listeners. Remotely, stopping and restarting the loopback server gives
 * found, lost and found again, and abort ends the connector thread. A loss reported twice while
 * that thread is held in a callback is still told. With "localhost" and the jmxremote port
 * pointing at the server, the connector follows the platform MBean server without a thread.
 */
package com.briberia.commons.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.briberia.commons.management.LoopbackJmxServer.Echo;
import com.briberia.commons.management.LoopbackJmxServer.EchoMBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class MBeanConnectorTest {

	private static final String NAME = "test:name=Echo";

	private final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);

	private final MBeanConnectorListener<EchoMBean> listener = new MBeanConnectorListener<EchoMBean>() {
		public void mbeanFound(EchoMBean mbean) {
			events.add(mbean);
		}

		public void mbeanLost() {
			events.add("lost");
		}
	};

	/**
	 * Finds the connector's worker by its thread name prefix, to show that abort ended it and that
	 * the local connector never starts one.
	 */
	private static boolean connectorThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("MBeanConnector thread for")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void remoteConnectorFindsLosesAndFindsAgain() throws Exception {
		javax.management.MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new Echo(), new ObjectName(NAME));
		LoopbackJmxServer server = new LoopbackJmxServer(mbeanServer);

		MBeanConnector<EchoMBean> connector = new MBeanConnector<EchoMBean>("127.0.0.1", String.valueOf(server.port), NAME, EchoMBean.class);
		connector.addMBeanConnectorListener(listener);
		connector.start();
		// The found object is a working proxy: echo goes over the connection.
		assertEquals("echo a", ((EchoMBean) events.poll(10, TimeUnit.SECONDS)).echo("a"));

		server.stop();
		assertEquals("lost", events.poll(10, TimeUnit.SECONDS));
		// After a loss, getMBean returns null until the MBean is found again.
		assertNull(connector.getMBean());

		server.start();
		// The longer wait leaves time for the connector to find the restarted server.
		assertEquals("echo b", ((EchoMBean) events.poll(15, TimeUnit.SECONDS)).echo("b"));
		assertNotNull(connector.getMBean());

		connector.abort();
		// Waits at most 50 × 100 ms = 5 s for the thread to end.
		for (int i = 0; i < 50 && connectorThreadAlive(); i++) {
			Thread.sleep(100);
		}
		assertFalse(connectorThreadAlive());
	}

	@Test
	public void aLossReportedTwiceBeforeTheConnectorRunsIsStillTold() throws Exception {
		javax.management.MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new Echo(), new ObjectName(NAME));
		LoopbackJmxServer server = new LoopbackJmxServer(mbeanServer);

		MBeanConnector<EchoMBean> connector = new MBeanConnector<EchoMBean>("127.0.0.1", String.valueOf(server.port), NAME, EchoMBean.class);
		final CountDownLatch release = new CountDownLatch(1);
		connector.addMBeanConnectorListener(new MBeanConnectorListener<EchoMBean>() {
			public void mbeanFound(EchoMBean mbean) {
				events.add(mbean);
				try {
					// Holds the connector thread until both reports are in.
					release.await();
				} catch (InterruptedException e) {
				}
			}

			public void mbeanLost() {
				events.add("lost");
			}
		});
		connector.start();
		// The first found arrives; the listener then blocks on release and holds the connector
		// thread.
		assertNotNull(events.poll(10, TimeUnit.SECONDS));
		// A failed poke, then the disconnect callback.
		connector.reconnect();
		// Both reports arrive while the thread is held; after release the loss must still reach
		// the listener.
		connector.disconnectNotification();
		release.countDown();
		assertEquals("lost", events.poll(15, TimeUnit.SECONDS));
		connector.abort();
	}

	@Test
	public void localConnectorIsFedByTheLocalRegistry() throws Exception {
		LoopbackJmxServer server = new LoopbackJmxServer(ManagementFactory.getPlatformMBeanServer());
		// Setting the jmxremote port to the same port as the connector takes the local path, so no
		// connector thread starts.
		System.setProperty("com.sun.management.jmxremote.port", String.valueOf(server.port));

		MBeanConnector<EchoMBean> connector = new MBeanConnector<EchoMBean>("localhost", String.valueOf(server.port), NAME, EchoMBean.class);
		connector.addMBeanConnectorListener(listener);
		connector.start();
		assertFalse(connectorThreadAlive());

		Echo echo = new Echo();
		MBeanUtils.registerMBean(echo, NAME, EchoMBean.class);
		// The connector hands over the registered object itself, not a proxy.
		assertSame(echo, events.poll(5, TimeUnit.SECONDS));
		assertSame(echo, connector.getMBean());

		// Unregistering directly from the platform server still reports the loss and clears
		// getMBean.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
		assertEquals("lost", events.poll(5, TimeUnit.SECONDS));
		assertNull(connector.getMBean());
	}
}
