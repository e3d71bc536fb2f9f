package com.briberia.commons.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A NotificationEmitterMBeanConnector is a controller extended from MBeanConnector to connect to a JMX Server
 * and gets a notification emitter MBean interface to that server
 */
public class NotificationEmitterMBeanConnector<T extends NotificationEmitter> extends MBeanConnector<T> {

	private static final Log log = LogFactory.getLog(NotificationEmitterMBeanConnector.class);

	/**
	 * A list of notification listeners registered to this MBean
	 */
	private final List<NotificationListener> mbeanListeners = new CopyOnWriteArrayList<NotificationListener>();

	/**
	 * A list of listeners to notify if the MBean is lost
	 */
	private final List<LostNotification> lostNotificationListeners = new CopyOnWriteArrayList<LostNotification>();

	public NotificationEmitterMBeanConnector(String jmxServerIP, String jmxServerPort, String mbeanName,Class<T> mbeanClass) {
		super(jmxServerIP, jmxServerPort, mbeanName, mbeanClass);
	}

	public NotificationEmitterMBeanConnector(JMXServiceURL jmxURL, String mbeanName, Class<T> mbeanClass) {
		super(jmxURL, mbeanName, mbeanClass);
	}
	
	/**
	 * Registers a new listener with the MBean
	 * @param notificationListener
	 */
	public void addNotificationListener(NotificationListener notificationListener) {
		// Stored first, so notifyMBeanFound attaches the listener again to every new proxy. It is
		// attached now as well if connected.
		this.mbeanListeners.add(notificationListener);
		T mbean = this.getMBean();
		if (mbean != null) {
			mbean.addNotificationListener(notificationListener, null, null);
		}
	}
	
	/**
	 * Unregisters a listener from the MBean
	 * @param notificationListener
	 */
	public void removeNotificationListener(NotificationListener notificationListener) throws ListenerNotFoundException {
		this.mbeanListeners.remove(notificationListener);
		T mbean = this.getMBean();
		if (mbean != null) {
			// Throws ListenerNotFoundException if the proxy does not hold this listener.
			mbean.removeNotificationListener(notificationListener);
		}
	}
	
	/**
	 * Registers a new listener with the MBean.  It will be called when the MBean is lost.
	 * @param lostNotificationListener
	 */
	public void addLostListener(LostNotification lostNotificationListener) {
		this.lostNotificationListeners.add(lostNotificationListener);
		T mbean = this.getMBean();
		if (mbean != null) {
			try {
				// Lost listeners go through JmxConnectionManager by URL and MBean name rather than
				// on the proxy.
				JmxConnectionManager.getInstance().addLostListener(this.jmxURL.toString(), this.mbeanName, lostNotificationListener);
			} catch (Exception e) {
				log.warn("Could not add Lost Notification Listener", e);
			}
		}
	}
	
	/**
	 * Unregisters the listener from the MBean
	 * @param lostNotificationListener
	 */
	public void removeLostListener(LostNotification lostNotificationListener) {
		this.lostNotificationListeners.remove(lostNotificationListener);
		T mbean = this.getMBean();
		if (mbean != null) {
			try {
				JmxConnectionManager.getInstance().removeLostListener(jmxURL.toString(), mbeanName, lostNotificationListener);
			} catch (Exception e) {
				log.warn("Could not remove Lost Notification Listener", e);
			}
		}
	}

	/**
	 * Attaches every stored listener to the new proxy before super notifies connector listeners,
	 * so they see a fully wired proxy.
	 */
	protected void notifyMBeanFound(T mbean) {
		if (mbeanListeners != null) {
			for (NotificationListener notificationListener : mbeanListeners) {
				mbean.addNotificationListener(notificationListener, null, null);
			}
		}
		if (lostNotificationListeners != null) {
			for (LostNotification lostNotificationListener : lostNotificationListeners) {
				try {
					JmxConnectionManager.getInstance().addLostListener(jmxURL.toString(), mbeanName, lostNotificationListener);
				} catch (Exception e) {
					log.warn("Could not add Lost Notification Listener", e);
				}
			}				
		}
		
		super.notifyMBeanFound(mbean);
	}
	
	protected void notifyMBeanLost() {
		// Connector listeners hear about the loss before the lost listeners are unregistered.
		super.notifyMBeanLost();
		
		// unregister the lost notification listeners
		if (lostNotificationListeners != null) {
			for (LostNotification lostNotificationListener : lostNotificationListeners) {
				try {
					JmxConnectionManager.getInstance().removeLostListener(jmxURL.toString(), mbeanName, lostNotificationListener);
				} catch (Exception e) {
					log.warn("Could not remove Lost Notification Listener", e);
				}
			}				
		}
	}

	/**
	 * The registry calls this during the unregistration, and notifyMBeanLost removes the lost
	 * listeners from JmxConnectionManager before the JMX server's own notice reaches them, so they
	 * are told here.
	 */
	@Override
	public void localMBeanLost() {
		for (LostNotification lostNotificationListener : lostNotificationListeners) {
			lostNotificationListener.lostNotification();
		}
		super.localMBeanLost();
	}

	@Override
	public synchronized void abort() {
		super.abort();
		
		T mbean = this.getMBean();
		if (mbean != null) {
			// Unregister the notification listeners from the MBean
			for (NotificationListener notificationListener : mbeanListeners) {
				try {
					mbean.removeNotificationListener(notificationListener);
				} catch (ListenerNotFoundException e) {
				}
			}
		}
		
		// unregister the lost notification listeners
		if (lostNotificationListeners != null) {
			for (LostNotification lostNotificationListener : this.lostNotificationListeners) {
				try {
					JmxConnectionManager.getInstance().removeLostListener(jmxURL.toString(), mbeanName, lostNotificationListener);
				} catch (Exception e) {
					log.warn("Could not remove Lost Notification Listener", e);
				}
			}				
		}
	}

}
