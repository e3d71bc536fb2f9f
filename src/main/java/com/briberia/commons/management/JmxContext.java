/*
 * Keeps one lazily opened connection to a JMX server and two listener registries. getConnection
 * opens the connector, subscribes connectionListener with the connector as handback, and
 * subscribes unregistrationListener to the server delegate, all under the object lock. When the
 * current connector closes or fails, disconnected clears the connection and the disconnect
 * listeners, then tells those listeners, so the next call reconnects. Lost listeners are kept
 * across reconnects, and unregistrationListener calls them for the matching ObjectName. Listeners
 * are always called outside the lock, from snapshots.
 */
package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The connection to one JMX server, made on first use and made again after it closes or fails.
 * Tells the DisconnectNotification listeners when the connection goes, and the LostNotification
 * listeners of an MBean when it is unregistered from the server.
 */
public class JmxContext {

	private static final Log log = LogFactory.getLog(JmxContext.class);

	private final JMXServiceURL url;

	/**
	 * Null while disconnected. It is set and cleared together with connection, always under the
	 * lock.
	 */
	private JMXConnector connector;

	private MBeanServerConnection connection;

	/**
	 * Keyed by MBean name.
	 */
	private final Map<String, List<DisconnectNotification>> disconnectNotifications = new HashMap<String, List<DisconnectNotification>>();

	/**
	 * Keyed by ObjectName so the name in an unregistration notification matches. disconnected
	 * never clears this map, so these listeners outlive a reconnect.
	 */
	private final Map<ObjectName, List<LostNotification>> lostNotifications = new HashMap<ObjectName, List<LostNotification>>();

	private final NotificationListener connectionListener = new NotificationListener() {
		public void handleNotification(Notification notification, Object handback) {
			// Only CLOSED and FAILED matter; other connection notification types are ignored.
			if (JMXConnectionNotification.CLOSED.equals(notification.getType())
					|| JMXConnectionNotification.FAILED.equals(notification.getType())) {
				// The handback is the connector this listener was added to, which lets
				// disconnected ignore a stale one.
				disconnected(handback);
			}
		}
	};

	private final NotificationListener unregistrationListener = new NotificationListener() {
		public void handleNotification(Notification notification, Object handback) {
			if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(notification.getType())) {
				// copy snapshots the list under the lock, so listeners run unlocked and may add or
				// remove listeners.
				for (LostNotification lost : copy(lostNotifications, ((MBeanServerNotification) notification).getMBeanName())) {
					lost.lostNotification();
				}
			}
		}
	};

	public JmxContext(JMXServiceURL url) {
		this.url = url;
	}

	/**
	 * Synchronized so that concurrent first callers open only one connector.
	 */
	private synchronized MBeanServerConnection getConnection() throws ServiceException {
		if (connection == null) {
			JMXConnector newConnector = null;
			try {
				newConnector = JMXConnectorFactory.connect(url);
				// The connector is the handback, so a late notification of an old connector is
				// told apart from one of the current connector.
				newConnector.addConnectionNotificationListener(connectionListener, null, newConnector);
				MBeanServerConnection newConnection = newConnector.getMBeanServerConnection();
				// If this subscription fails, the new connector is closed and both fields stay
				// null, so the next call retries from scratch.
				newConnection.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, unregistrationListener, null, null);
				connector = newConnector;
				connection = newConnection;
			} catch (Exception e) {
				// A no-op when connect itself threw and newConnector is still null.
				close(newConnector);
				throw new ServiceException(e);
			}
		}
		return connection;
	}

	/**
	 * Waits up to timeout milliseconds for the MBean to be registered.
	 *
	 * @return a proxy implementing clazz and NotificationEmitter
	 */
	public Object getMBeanProxy(String name, Class<?> clazz, int timeout, DisconnectNotification disc) throws ServiceException {
		ObjectName objectName = toObjectName(name);
		MBeanServerConnection conn = getConnection();
		// With a timeout of 0 or less, the MBean is checked once and the call throws at once if it
		// is missing. With 120, it is checked at about 0, 50, 100 and 150 ms and throws at the
		// fourth check.
		long end = System.currentTimeMillis() + timeout;
		try {
			while (!conn.isRegistered(objectName)) {
				if (System.currentTimeMillis() >= end) {
					throw new ServiceException("MBean " + name + " is not registered at " + url);
				}
				Thread.sleep(50);
			}
		} catch (IOException e) {
			// An IOException means the connection is broken; reset drops it and tells the
			// disconnect listeners.
			reset();
			throw new ServiceException(e);
		} catch (InterruptedException e) {
			throw new ServiceException(e);
		}
		if (disc != null) {
			synchronized (this) {
				// The listener is recorded only once the MBean was found. add skips a listener
				// already kept under this name.
				add(disconnectNotifications, name, disc);
			}
		}
		// The final true makes the proxy also implement NotificationEmitter.
		return JMX.newMBeanProxy(conn, objectName, clazz, true);
	}

	/**
	 * @param name the MBean name, or null for every MBean
	 */
	public synchronized void removeDisconnectNotification(String name, DisconnectNotification disc) {
		// With a null name the listener leaves every list. Emptied lists stay in the map.
		for (Map.Entry<String, List<DisconnectNotification>> entry : disconnectNotifications.entrySet()) {
			if (name == null || name.equals(entry.getKey())) {
				entry.getValue().remove(disc);
			}
		}
	}

	public void addNotificationListener(String name, NotificationListener listener) throws ServiceException, InstanceNotFoundException, IOException {
		// The listener is tied to the current connection and is not carried over to a connection
		// opened after a reconnect.
		getConnection().addNotificationListener(toObjectName(name), listener, null, null);
	}

	public void removeNotificationListener(String name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException, ServiceException {
		getConnection().removeNotificationListener(toObjectName(name), listener);
	}

	public void addLostNotification(String name, LostNotification listener) throws ServiceException {
		ObjectName objectName = toObjectName(name);
		// Called only so that a connection, and with it the unregistration subscription, exists
		// before the listener is kept. On failure nothing is added.
		getConnection();
		synchronized (this) {
			add(lostNotifications, objectName, listener);
		}
	}

	public void removeLostNotification(String name, LostNotification listener) throws ServiceException {
		// ObjectName equality uses the canonical name, so the same keys written in another order
		// still find the list.
		ObjectName objectName = toObjectName(name);
		synchronized (this) {
			List<LostNotification> listeners = lostNotifications.get(objectName);
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Closes the connection; the DisconnectNotification listeners are told.
	 */
	public void reset() {
		JMXConnector oldConnector;
		synchronized (this) {
			// The connector is read under the lock but closed outside it, so a slow close blocks
			// no other caller.
			oldConnector = connector;
		}
		close(oldConnector);
		// Closing can also deliver CLOSED through connectionListener. Only the first of the two
		// disconnected calls finds a matching connector.
		disconnected(oldConnector);
	}

	private void disconnected(Object oldConnector) {
		List<DisconnectNotification> toTell = new ArrayList<DisconnectNotification>();
		synchronized (this) {
			// A null or replaced connector is ignored, for example a FAILED notification arriving
			// after a newer connection was opened.
			if (oldConnector == null || oldConnector != connector) {
				return;
			}
			connector = null;
			connection = null;
			for (List<DisconnectNotification> listeners : disconnectNotifications.values()) {
				toTell.addAll(listeners);
			}
			// Cleared so that each listener is told once; a caller must register again through
			// getMBeanProxy.
			disconnectNotifications.clear();
		}
		// Told after the lock is released, so a listener may call back into this object.
		for (DisconnectNotification disc : toTell) {
			disc.disconnectNotification();
		}
	}

	private static void close(JMXConnector oldConnector) {
		if (oldConnector != null) {
			try {
				oldConnector.close();
			} catch (IOException e) {
				// The connection is dropped anyway, so a close failure is only logged.
				log.debug("Could not close the JMX connection", e);
			}
		}
	}

	private static ObjectName toObjectName(String name) throws ServiceException {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Callers hold the lock. Duplicates are skipped, so a listener appears at most once per key.
	 */
	private static <K, V> void add(Map<K, List<V>> map, K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		if (!values.contains(value)) {
			values.add(value);
		}
	}

	/**
	 * Synchronized because it runs on a notification thread, not on a caller holding the lock.
	 */
	private synchronized <K, V> List<V> copy(Map<K, List<V>> map, K key) {
		List<V> values = map.get(key);
		return values == null ? new ArrayList<V>() : new ArrayList<V>(values);
	}
}
