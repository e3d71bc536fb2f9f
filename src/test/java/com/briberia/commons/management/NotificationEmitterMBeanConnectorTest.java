/*
 * Tests the connector that forwards notifications. In the remote case the Echo is registered only
 * after start. A listener added before that gets notifications once the MBean is found and keeps
 * getting them after the server is stopped and restarted. In the local case a loss listener is
 * called only once when the MBean is unregistered.
 */
package com.briberia.commons.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briberia.commons.management.LoopbackJmxServer.Echo;
import com.briberia.commons.management.LoopbackJmxServer.EchoMBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

public class NotificationEmitterMBeanConnectorTest {

	private static final String NAME = "test:name=Echo";

	@Test
	public void listenerAddedBeforeTheMBeanExistsIsKeptAcrossReconnects() throws Exception {
		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		LoopbackJmxServer server = new LoopbackJmxServer(mbeanServer);
		final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);

		NotificationEmitterMBeanConnector<EchoMBean> connector = new NotificationEmitterMBeanConnector<EchoMBean>(
				"127.0.0.1", String.valueOf(server.port), NAME, EchoMBean.class);
		// Added before start and before NAME exists; the connector keeps it and attaches it when
		// the MBean is found.
		connector.addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				events.add(notification.getMessage());
			}
		});
		connector.addMBeanConnectorListener(new MBeanConnectorListener<EchoMBean>() {
			public void mbeanFound(EchoMBean mbean) {
				events.add("found");
			}

			public void mbeanLost() {
				events.add("lost");
			}
		});
		connector.start();

		Echo echo = new Echo();
		mbeanServer.registerMBean(echo, new ObjectName(NAME));
		assertEquals("found", events.poll(10, TimeUnit.SECONDS));
		// fire sends a notification whose message the listener puts on the queue.
		echo.fire("first");
		assertEquals("first", events.poll(5, TimeUnit.SECONDS));

		server.stop();
		assertEquals("lost", events.poll(10, TimeUnit.SECONDS));
		// The same Echo is still registered in mbeanServer, so the connector finds it again after
		// the restart.
		server.start();
		assertEquals("found", events.poll(15, TimeUnit.SECONDS));
		echo.fire("second");
		// The listener from before the restart gets this notification without being added again.
		assertEquals("second", events.poll(5, TimeUnit.SECONDS));
		connector.abort();
	}

	@Test
	public void localLostListenerIsToldOnceWhenTheMBeanIsUnregistered() throws Exception {
		LoopbackJmxServer server = new LoopbackJmxServer(ManagementFactory.getPlatformMBeanServer());
		// Pointing the jmxremote port at this server makes "localhost" take the local path over
		// the platform MBean server.
		System.setProperty("com.sun.management.jmxremote.port", String.valueOf(server.port));
		final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);

		NotificationEmitterMBeanConnector<EchoMBean> connector = new NotificationEmitterMBeanConnector<EchoMBean>(
				"localhost", String.valueOf(server.port), NAME, EchoMBean.class);
		connector.addLostListener(new LostNotification() {
			public void lostNotification() {
				events.add("lost");
			}
		});
		connector.start();
		MBeanUtils.registerMBean(new Echo(), NAME, EchoMBean.class);

		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
		assertEquals("lost", events.poll(5, TimeUnit.SECONDS));
		// Nothing more within 2 s shows the loss was reported only once.
		assertNull(events.poll(2, TimeUnit.SECONDS));
		connector.abort();
	}
}
