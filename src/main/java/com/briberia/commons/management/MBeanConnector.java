package com.briberia.commons.management;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MBeanConnector is a controller to connect to a JMX Server and gets
 * a MBean interface to that server
 */
public class MBeanConnector<T> implements DisconnectNotification, Runnable, MBeanRegistryListener {

	private static final Log log = LogFactory.getLog(MBeanConnector.class);
	/**
	 * Holds both the textual address and the host name, in lower case, so isLocal can match either
	 * form case-insensitively.
	 */
	private static final List<String> localIps = new ArrayList<String>();
	
	/**
	 * Milliseconds between connection attempts, and after each successful connection.
	 */
	private static final int WAIT_TIME = 5000;

	static {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface net = networkInterfaces.nextElement();
				Enumeration<InetAddress> inetAdresses = net.getInetAddresses();
				while (inetAdresses.hasMoreElements()) {
					InetAddress address = inetAdresses.nextElement();
					localIps.add(address.getHostAddress().toLowerCase());
					localIps.add(address.getHostName().toLowerCase());
				}
			}
		} catch (SocketException e) {
			// The list may then be partial or empty, and isLocal returns false for hosts it lacks.
			log.warn("Could not initialise our local IP Address list, all MBean will be considered as remote", e);
		}
	}

	private Thread thread;
	private volatile boolean notifyLost = false;

	/**
	 * the MBean interface of this JMX Server
	 */
	private T mbean;
	/**
	 * The JMX server IP
	 */
	private final String jmxServerIP;
	/**
	 * The JMX server port
	 */
	private final String jmxServerPort;
	/**
	 * The JMX Server URL
	 */
	protected final JMXServiceURL jmxURL;
	/**
	 * The MBean name
	 */
	protected final String mbeanName;
	/**
	 * The MBean class
	 */
	private final Class<T> mbeanClass;
	/**
	 * The lock
	 */
	private final Object lock = new Object();

	private final boolean localMBean;
	
	/**
	 * An implementation of a MBean connector listener to be notified when a MBean 
	 * is connected or lost
	 */
	private final List<MBeanConnectorListener<T>> connectorListeners = new CopyOnWriteArrayList<MBeanConnectorListener<T>>();

	/**
	 * Constructor
	 * 
	 * @param jmxServerIP
	 *            The JMX Server IP
	 * @param jmxServerPort
	 *            The JMX Server port
	 * @param mbeanName
	 *            The name of the MBean
	 * @param mbeanClass
	 *            The MBean class
	 */
	public MBeanConnector(String jmxServerIP, String jmxServerPort, String mbeanName, Class<T> mbeanClass) {
		this(MBeanUtils.getURL(jmxServerIP, jmxServerPort), mbeanName, mbeanClass);
	}

	public MBeanConnector(JMXServiceURL jmxURL, String mbeanName, Class<T> mbeanClass) {
		this.jmxURL = jmxURL;
		String tempUrl = this.jmxURL.toString();
		this.jmxServerIP = tempUrl.substring("service:jmx:rmi:///jndi/rmi://".length(), tempUrl.indexOf(":", "service:jmx:rmi:///jndi/rmi://".length()));
		this.jmxServerPort = tempUrl.substring(tempUrl.indexOf(":", "service:jmx:rmi:///jndi/rmi://".length()) + ":".length(), tempUrl.indexOf("/jmxrmi"));
		this.mbeanName = mbeanName;
		this.mbeanClass = mbeanClass;
		
		// Must run after jmxServerIP and jmxServerPort are set, because isLocal reads them.
		this.localMBean = isLocal();
		if (log.isDebugEnabled()) {
			log.debug("MBean: " + this.mbeanName + " URL: " + this.jmxURL + " IP: " + this.jmxServerIP + " Port: " + this.jmxServerPort + " Class: " + this.mbeanClass+" Local: "+this.localMBean);
		}
		
		if (!this.localMBean) {
			try {
				mbeanClass.getMethod("poke");
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
				log.warn("It is recommended to implement the poke method. MBean="+mbeanClass);
			}
		}
		
		// A local connector is fed through registry callbacks, and start() never creates a thread
		// for it.
		if (localMBean) {
			MBeanLocalRegistry.getInstance().addListener(this.mbeanName, this);
		}
	}

	/**
	 * Local only if the host matches an address of this machine and the port string is among the
	 * active JMX ports.
	 */
	private boolean isLocal() {
		if (jmxServerIP != null && localIps.contains(jmxServerIP.toLowerCase())) {
			// We look at the JMX Server port
			if (JMXServerUtils.getJMXActivePorts().contains(jmxServerPort)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds a listener of MBean connector events
	 * @param connectorListener
	 */
	public void addMBeanConnectorListener(MBeanConnectorListener<T> connectorListener) {
		// The listener is added before the lookup, so it hears about a proxy that is already held
		// right away. getMBean pokes the proxy and may trigger a reconnect.
		this.connectorListeners.add(connectorListener);
		T mbean = this.getMBean();
		if (mbean != null)
			connectorListener.mbeanFound(mbean);
	}
	
	/**
	 * Removes a listener of MBean connector events.
	 * @param connectorListener
	 */
	public void removeMBeanConnectorListener(MBeanConnectorListener<T> connectorListener) {
		this.connectorListeners.remove(connectorListener);
	}
	
	
	/**
	 * Returns the MBean interface.
	 * @return the MBean interface or null if the service is not connected
	 */
	@SuppressWarnings("unchecked")
	public T getMBean() {
		// The field is read once, so a concurrent reconnect cannot null it between the check and
		// the return.
		T tmpMbean = this.mbean;
		try {
			if (tmpMbean != null) {
				if (tmpMbean instanceof Pokable) {
					((Pokable)tmpMbean).poke();		// A little poke,
				} else {
					try {
						Method pokeMethod = tmpMbean.getClass().getMethod("poke");
						pokeMethod.invoke(tmpMbean);
					} catch (NoSuchMethodException e) {
						// no poke method.
					} catch (IllegalArgumentException e) {
						// innaccessible poke method.
					} catch (IllegalAccessException e) {
						// innaccessible poke method.
					}
				}
			}
		} catch (Exception e) {
			// Any failure while poking, including one from the remote call, counts as a lost
			// connection. The connector reconnects and the caller gets null.
			log.debug("Could not poke mbean", e);
			this.reconnect();		// We will try to reconnect to that MBean
			tmpMbean = null;
		}

		return tmpMbean;
	}

	/**
	 * Does no liveness check, so it may return a proxy whose connection is already gone.
	 */
	public T getMBeanNoPoke() {
		return mbean;
	}
	
	@Override
	public void run() {
		// We try to get the MBean.
		boolean errorLogged = false;
		boolean notifyFound = false;
		while (!shouldStop()) {
			// Listeners are notified on the connector thread outside the lock, so they can call
			// back into this object.
			if (notifyLost) {
				try {
					notifyMBeanLost();
				} catch (Exception e) {
					log.error("Exception in listener (mbeanLost)", e);
				}
				notifyLost = false;
			}
			
			try {
				synchronized (lock) {
					if (shouldStop()) {
						return;
					}
					
					if (mbean != null) {
						// Sleeps until reconnect() or abort() notifies, then loops to re-check.
						lock.wait();
						continue;
					} else {
						// Registers this connector as the disconnect callback, so a dropped
						// connection calls reconnect().
						mbean = (T) JmxConnectionManager.getInstance().getMBeanProxy(jmxURL, mbeanName, mbeanClass, 1000, this);
						if (errorLogged) {
							log.info("Got back " + mbeanClass.getName() + " from '" + jmxServerIP + "'");
							errorLogged = false;
						}
						
						notifyFound = true;
					}
				}
				
				if (notifyFound) {
					// Runs outside the lock. The field may already be null again, and
					// notifyMBeanFound then does nothing.
					notifyMBeanFound(mbean);
					notifyFound = false;
				}
				
				waitWithTimeout();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Could not get " + mbeanClass.getName() + " from '" + jmxServerIP + "'", e);
				} else if (!errorLogged) {
					log.info("Could not get " + mbeanClass.getName() + " from '" + jmxServerIP + "'");
					errorLogged = true;
				}
	
				// Add a delay between connection attempts
				waitWithTimeout();
				// Clears the proxy and sets notifyLost only if one was held.
				this.reconnect();
			}
		}
	}

	/**
	 * An interrupt just ends the wait early, and the interrupt flag is cleared.
	 */
	private void waitWithTimeout() {
		try {
			synchronized (lock) {
				lock.wait(WAIT_TIME);
			}
		} catch (InterruptedException e) {
		}
	}

	protected void notifyMBeanFound(T mbean) {
		if (mbean == null) {
			return;
		}

		// notify the connector listener that A MBean is available
		for (MBeanConnectorListener<T> connectorListener : new ArrayList<MBeanConnectorListener<T>>(connectorListeners)) {
			try {
				connectorListener.mbeanFound(mbean);
			} catch (Exception e) {
				log.error("Exception in listener (mbeanFound)", e);
			}
		}
		
		// Wakes threads waiting on this object's monitor, which is separate from lock.
		synchronized (this) {
			notifyAll();
		}
	}

	protected void notifyMBeanLost() {
		// Unlike notifyMBeanFound, an exception from one listener skips the rest and propagates to
		// the caller.
		for (MBeanConnectorListener<T> connectorListener : new ArrayList<MBeanConnectorListener<T>>(connectorListeners)) {
			connectorListener.mbeanLost();
		}
	}

	/**
	 * clear the current MBean reference and reconnect
	 */
	public void reconnect() {
		synchronized (lock) {
			// Set only when a proxy was held, so repeated failed attempts do not repeat mbeanLost. A
			// loss not yet told stays pending.
			notifyLost |= (mbean != null);
			mbean = null;
			lock.notifyAll();
		}
	}

	@Override
	public void disconnectNotification() {
		this.reconnect();
	}

	/**
	 * starts the connection thread
	 */
	public void start() {
		if (!localMBean) {
			synchronized (lock) {
				// abort() nulls thread, so start() after abort() launches a new thread.
				if (thread == null) {
					thread = new Thread(this);
					thread.setName("MBeanConnector thread for " + mbeanName + " at " + jmxURL.toString());
					thread.start();
				}
			}
		}
	}

	/**
	 * stops the connection thread
	 */
	public void abort() {
		synchronized (lock) {
			// Makes shouldStop() true in the running thread, and notifyAll below wakes it to exit.
			thread = null;
			try {
				JmxConnectionManager.getInstance().removeDisconnectNotification(jmxURL, this);
			} catch (Exception e) {
			}

			lock.notifyAll();
		}

		if (localMBean) {
			MBeanLocalRegistry.getInstance().removeListener(this.mbeanName, this);
		}
	}
	
	private boolean shouldStop() {
		return thread != Thread.currentThread();
	}

	/**
	 * Called to inform this listener that this MBean is available locally
	 * @param mbean
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void localMBeanFound(Object mbean) {
		synchronized (lock) {
			// A registered object of the wrong type is ignored, leaving the current proxy
			// unchanged.
			if (!mbeanClass.isAssignableFrom(mbean.getClass())) {
				return;
			}
			this.mbean = (T) mbean;
		}

		notifyMBeanFound(this.mbean);
	}

	/**
	 * Called to inform this listener that this MBean is no more available locally
	 */
	@Override
	public void localMBeanLost() {
		synchronized (lock) {
			mbean = null;
		}

		notifyMBeanLost();
	}
}
