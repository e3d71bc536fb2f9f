package com.briberia.commons.management;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the MBeans that MBeanUtils registered in this JVM by name, and tells the listeners of a
 * name when its MBean is registered and when it is unregistered from the platform MBeanServer.
 */
public class MBeanLocalRegistry {

	private static final Log log = LogFactory.getLog(MBeanLocalRegistry.class);

	private static final MBeanLocalRegistry instance = new MBeanLocalRegistry();

	private final Map<String, Object> mbeans = new HashMap<String, Object>();

	private final Map<String, List<MBeanRegistryListener>> listeners = new HashMap<String, List<MBeanRegistryListener>>();

	private MBeanLocalRegistry() {
		try {
			ManagementFactory.getPlatformMBeanServer().addNotificationListener(MBeanServerDelegate.DELEGATE_NAME,
					new NotificationListener() {
						public void handleNotification(Notification notification, Object handback) {
							if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(notification.getType())) {
								unregistered(((MBeanServerNotification) notification).getMBeanName().toString());
							}
						}
					}, null, null);
		} catch (Exception e) {
			log.error("Cannot listen to the MBean unregistrations, local MBeans will never be lost", e);
		}
	}

	public static MBeanLocalRegistry getInstance() {
		return instance;
	}

	/**
	 * Adds a listener of the MBean name. It is told at once when that MBean is already registered.
	 */
	public void addListener(String name, MBeanRegistryListener listener) {
		Object mbean;
		synchronized (this) {
			List<MBeanRegistryListener> nameListeners = listeners.get(name);
			if (nameListeners == null) {
				nameListeners = new ArrayList<MBeanRegistryListener>();
				listeners.put(name, nameListeners);
			}
			nameListeners.add(listener);
			mbean = mbeans.get(name);
		}
		if (mbean != null) {
			listener.localMBeanFound(mbean);
		}
	}

	public synchronized void removeListener(String name, MBeanRegistryListener listener) {
		List<MBeanRegistryListener> nameListeners = listeners.get(name);
		if (nameListeners != null) {
			nameListeners.remove(listener);
		}
	}

	/**
	 * Records the MBean registered under name and tells the listeners of that name.
	 */
	public void register(String name, Object mbean) {
		for (MBeanRegistryListener listener : update(name, mbean)) {
			listener.localMBeanFound(mbean);
		}
	}

	private void unregistered(String name) {
		for (MBeanRegistryListener listener : update(name, null)) {
			listener.localMBeanLost();
		}
	}

	/**
	 * @return a copy of the listeners of name, to be told outside the lock
	 */
	private synchronized List<MBeanRegistryListener> update(String name, Object mbean) {
		if (mbean == null) {
			if (mbeans.remove(name) == null) {
				return new ArrayList<MBeanRegistryListener>();
			}
		} else {
			mbeans.put(name, mbean);
		}
		List<MBeanRegistryListener> nameListeners = listeners.get(name);
		return nameListeners == null ? new ArrayList<MBeanRegistryListener>()
				: new ArrayList<MBeanRegistryListener>(nameListeners);
	}
}
