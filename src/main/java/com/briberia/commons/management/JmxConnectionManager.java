package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.rmi.server.RMISocketFactory;
import java.util.Hashtable;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to produce and manage connections to JMX servers.
 * Instances of MBeans are generated through the getMBeanProxy method.  Listeners are available for disconnection to JMX Servers
 */

public class JmxConnectionManager {

	private final static Log log = LogFactory.getLog(JmxConnectionManager.class);
	
	/**
	 * Keyed by the URL string exactly as given, so two spellings of one server get separate
	 * contexts.
	 */
	private Map<String,JmxContext> contexts = new Hashtable<String,JmxContext>();
	
	static {
		try {
			// Installed once per JVM when the class loads, so every RMI client socket gets
			// keep-alive, no Nagle delay and an immediate close. Setting a factory when one is
			// already set throws, which is logged and leaves the existing factory in use.
			RMISocketFactory.setSocketFactory(new RMISocketFactory(){
				@Override
				public Socket createSocket(String host, int port) throws IOException {
					final SocketAddress addr = new InetSocketAddress(host, port);
					final Socket s = new Socket();

					s.setKeepAlive(true);
					s.setSoLinger(false, 0);
					s.setTcpNoDelay(true);
					// The connect has no timeout, so it waits as long as the operating system
					// allows.
					s.connect(addr);

					return s;
				}

				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port);
				}
				
			});
			} catch (IOException e) {
				log.error("Could not set RMISocketFactory.",e);
			}
	}
	
	private JmxConnectionManager(){}
	
	/**
	 * Created eagerly in the static block below, so getInstance never returns null.
	 */
	private static JmxConnectionManager fINSTANCE = null;

	static {
		fINSTANCE = new JmxConnectionManager();
	}
	/**
	 * Returns the singleton instance of the JmxConnectionManager.
	 * @return the singleton instance
	 */
	public static JmxConnectionManager getInstance(){
		return fINSTANCE;
	}
	
	/**
	 * The JMXServiceURL overloads key on toString(), so they share contexts with the String
	 * overloads for the same text. A null URL throws NullPointerException.
	 */
	public Object getMBeanProxy(JMXServiceURL jmxurl, String name, Class<?> clazz, int timeout, DisconnectNotification disc) throws ServiceException{
		return this.getMBeanProxy(jmxurl.toString(), name, clazz, timeout, disc);
	}
	
	public Object getMBeanProxy(JMXServiceURL jmxurl, String name, Class<?> clazz, int timeout) throws ServiceException{
		return this.getMBeanProxy(jmxurl.toString(), name, clazz, timeout, null);
	}

	/**
	 * Retrieves a proxy implementing MBean class <code>clazz</code> from the JMX Server 
	 * at <code>url</code>.
	 * 
	 * @param url the JMXServiceURL of the JMX Server containing the MBean
	 * @param name the object name of the MBean to retrieve
	 * @param clazz the class of the MBean to retrieve
	 * @param timeout the maximum wait time for the MBean
	 * @return the MBean proxy
	 * @throws ServiceException
	 */
	public Object getMBeanProxy(String url, String name, Class<?> clazz, int timeout) throws ServiceException{
		return this.getMBeanProxy(url, name, clazz, timeout, null);
	}
	
	/**
	 * Retrieves a proxy implementing MBean class <code>clazz</code> from the JMX Server 
	 * at <code>url</code>.  Registers the <code>DisconnectNotification</code> listener on the 
	 * returned proxy.
	 * 
	 * @param url the JMXServiceURL of the JMX Server containing the MBean
	 * @param name the object name of the MBean to retrieve
	 * @param clazz the class of the MBean to retrieve
	 * @param timeout the maximum wait time for the MBean
	 * @param disc the callback for disconnection notices
	 * @return the MBean proxy
	 * @throws ServiceException
	 */
	public Object getMBeanProxy(String url, String name, Class<?> clazz, int timeout, DisconnectNotification disc) throws ServiceException {
		JmxContext ctx = this.getJmxContext(url);
		return ctx.getMBeanProxy(name, clazz, timeout, disc);
	}
	
	public void removeDisconnectNotification(JMXServiceURL jmxurl, DisconnectNotification disc) throws ServiceException{
		this.removeDisconnectNotification(jmxurl.toString(), disc);
	}
	/**
	 * Unregisters the <code>DisconnectNotification</code> listener <code>disc</code> on all MBeans from JMX Server at <code>url</code>.
	 * @param url
	 * @param disc
	 * @throws ServiceException
	 */
	public void removeDisconnectNotification(String url, DisconnectNotification disc) throws ServiceException{
		// A null name covers every MBean at url, as documented on the overload below.
		this.removeDisconnectNotification(url, null, disc);
		
	}
	/**
	 * Unregisters the <code>DisconnectNotification</code> listener <code>disc</code> on the MBean <code>name</code> from JMX Server at <code>url</code>.
	 * @param url
	 * @param name
	 * @param disc
	 * @throws ServiceException
	 */
	public void removeDisconnectNotification(String url, String name, DisconnectNotification disc) throws ServiceException{
		// Even a removal creates and caches a context if none exists yet for url.
		JmxContext ctx = this.getJmxContext(url);
		ctx.removeDisconnectNotification(name, disc);
	}
	
	/**
	 * Synchronized so that concurrent first calls for one URL create a single context. A malformed
	 * URL is logged and rethrown, and nothing is cached, so a later call parses it again.
	 */
	private synchronized JmxContext getJmxContext(String url) throws ServiceException {
		JmxContext ctx = contexts.get(url);
		if (ctx == null) {
			JMXServiceURL jmxUrl = null;
			try {
				jmxUrl = new JMXServiceURL(url);
			} catch (MalformedURLException e) {
				log.error("cannot get proxy for url" + url, e);
				throw new ServiceException(e);
			}
			ctx = new JmxContext(jmxUrl);
			contexts.put(url, ctx);
		}
		return ctx;
	}

	
	public void addNotificationListener(JMXServiceURL url, String name, NotificationListener listener) throws ServiceException, InstanceNotFoundException, IOException{
		this.addNotificationListener(url.toString(), name, listener);
	}
	/**
	 * @param url
	 * @param name
	 * @param listener
	 * @throws ServiceException
	 * @throws InstanceNotFoundException
	 * @throws IOException
	 */
	public void addNotificationListener(String url, String name, NotificationListener listener) throws ServiceException, InstanceNotFoundException, IOException{
		JmxContext ctx = this.getJmxContext(url);
		ctx.addNotificationListener(name, listener);
	}
	
	public void removeNotificationListener(JMXServiceURL url, String name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException, ServiceException{
		this.removeNotificationListener(url.toString(), name, listener);
	}
	/**
	 * @param url
	 * @param name
	 * @param listener
	 * @throws InstanceNotFoundException
	 * @throws ListenerNotFoundException
	 * @throws IOException
	 * @throws ServiceException
	 */
	public void removeNotificationListener(String url, String name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException, ServiceException{
		JmxContext ctx = this.getJmxContext(url);
		ctx.removeNotificationListener(name, listener);
	}
	
	public void addLostListener(String url, String name, LostNotification listener) throws ServiceException, InstanceNotFoundException, IOException{
		JmxContext ctx = this.getJmxContext(url);
		ctx.addLostNotification(name, listener);
	}
	public void removeLostListener(String url, String name, LostNotification listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException, ServiceException{
		JmxContext ctx = this.getJmxContext(url);
		ctx.removeLostNotification(name, listener);
	}
	
	/**
	 * Shares the lock with getJmxContext, so no new caller receives this context while it is being
	 * reset. The next call for url builds a fresh context. Callers already holding the old one
	 * keep it.
	 */
	public synchronized void resetConnection(String url) {
		JmxContext ctx = contexts.get(url);
		if (ctx != null) {
			ctx.reset();
			contexts.remove(url);
		}
	}
}
