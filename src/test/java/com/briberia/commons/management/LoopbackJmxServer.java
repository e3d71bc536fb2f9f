/*
 * Starts an RMI registry on a free loopback port, and a JMX connector server that exports a given
 * MBean server under a jndi URL through that registry. stop and start take the connector down and
 * up again under the same URL. Echo is a small MBean that emits notifications, which the tests
 * register and drive.
 */
package com.briberia.commons.management;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A real JMX connector server on loopback, over an RMI registry on a free port, for the tests.
 */
public class LoopbackJmxServer {

	public final int port;

	public final String url;

	private final MBeanServer server;

	private JMXConnectorServer connectorServer;

	public LoopbackJmxServer(MBeanServer server) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Binding port 0 picks a free port, which is closed again so the registry can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// The registry stays up across stop and start, which is why a restart keeps the same URL.
		LocateRegistry.createRegistry(port);
		this.server = server;
		url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
		start();
	}

	public void start() throws IOException {
		// A new connector server is created on every call, so start after stop binds a fresh one
		// under the same URL.
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, server);
		connectorServer.start();
	}

	public void stop() throws IOException {
		connectorServer.stop();
	}

	public interface EchoMBean extends NotificationEmitter {
		String echo(String text);

		void poke();

		void fire(String message);
	}

	public static class Echo extends NotificationBroadcasterSupport implements EchoMBean {
		public String echo(String text) {
			return "echo " + text;
		}

		public void poke() {
		}

		public void fire(String message) {
			// The sequence number is always 1; the message text is what listeners in the tests
			// read.
			sendNotification(new Notification("test", this, 1, message));
		}
	}
}
