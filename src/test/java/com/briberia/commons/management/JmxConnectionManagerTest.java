/*
 * Tests the JmxConnectionManager singleton against a fresh MBean server holding one Echo MBean,
 * served by a new LoopbackJmxServer before each test. It covers proxies reaching the MBean and
 * ServiceException for an unregistered name or a bad URL. It also covers notification and loss
 * listeners, and the disconnect callback when the server stops or the connection is reset.
 * Callbacks run on other threads, so they post to a blocking queue that the test polls with
 * timeouts.
 */
package com.briberia.commons.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.LoopbackJmxServer.Echo;
import com.briberia.commons.management.LoopbackJmxServer.EchoMBean;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class JmxConnectionManagerTest {

	private static final String NAME = "test:name=Echo";

	private final JmxConnectionManager manager = JmxConnectionManager.getInstance();

	/**
	 * Capacity 10 bounds the events; add throws if the queue is full.
	 */
	private final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);

	private MBeanServer mbeanServer;

	private LoopbackJmxServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own MBean server, so registering NAME never clashes with an earlier
		// test.
		mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new Echo(), new ObjectName(NAME));
		server = new LoopbackJmxServer(mbeanServer);
	}

	@Test
	public void proxyReachesTheRemoteMBean() throws Exception {
		EchoMBean echo = (EchoMBean) manager.getMBeanProxy(server.url, NAME, EchoMBean.class, 1000);
		assertEquals("echo x", echo.echo("x"));
	}

	@Test
	public void unregisteredNameOrMalformedUrlThrows() {
		try {
			manager.getMBeanProxy(server.url, "test:name=Missing", EchoMBean.class, 100);
			fail();
		} catch (ServiceException expected) {
		}
		try {
			// This is not a service:jmx URL, and it also ends in ServiceException.
			manager.getMBeanProxy("rmi://127.0.0.1/jmxrmi", NAME, EchoMBean.class, 100);
			fail();
		} catch (ServiceException expected) {
		}
	}

	@Test
	public void notificationsAndLossReachTheirListeners() throws Exception {
		EchoMBean echo = (EchoMBean) manager.getMBeanProxy(server.url, NAME, EchoMBean.class, 1000);
		manager.addNotificationListener(server.url, NAME, new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				events.add(notification.getMessage());
			}
		});
		manager.addLostListener(server.url, NAME, new LostNotification() {
			public void lostNotification() {
				events.add("lost");
			}
		});
		echo.fire("hello");
		assertEquals("hello", events.poll(5, TimeUnit.SECONDS));
		// Unregistering the MBean on the server side is what makes the loss listener fire.
		mbeanServer.unregisterMBean(new ObjectName(NAME));
		assertEquals("lost", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void disconnectIsToldWhenTheServerStopsOrTheConnectionIsReset() throws Exception {
		DisconnectNotification disc = new DisconnectNotification() {
			public void disconnectNotification() {
				events.add("disconnected");
			}
		};
		manager.getMBeanProxy(server.url, NAME, EchoMBean.class, 1000, disc);
		// Stopping the connector server triggers the disconnect callback; the poll allows up to 10
		// s.
		server.stop();
		assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));

		server.start();
		// After the restart a new proxy is taken with the same callback, and resetting the
		// connection from the client side triggers it again.
		manager.getMBeanProxy(server.url, NAME, EchoMBean.class, 1000, disc);
		manager.resetConnection(server.url);
		assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
		// Each event gave exactly one disconnect and nothing extra.
		assertTrue(events.isEmpty());
	}
}
