package com.briberia.commons.management;

import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.remote.JMXServiceURL;

/**
 * Helpers to register MBeans and to address JMX servers.
 */
public class MBeanUtils {

	/**
	 * @return the URL of the JMX server at ip:port, as service:jmx:rmi:///jndi/rmi://ip:port/jmxrmi
	 */
	public static JMXServiceURL getURL(String ip, String port) {
		try {
			return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi");
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Registers the object on the platform MBeanServer under the given interface, then in the
	 * MBeanLocalRegistry, so the local MBeanConnectors find it. A NotificationEmitter keeps sending
	 * its notifications to the MBean's listeners.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void registerMBean(Object object, String name, Class<?> mbeanInterface)
			throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MalformedObjectNameException {
		Object mbean;
		if (object instanceof NotificationEmitter) {
			mbean = new StandardEmitterMBean(object, (Class) mbeanInterface, (NotificationEmitter) object);
		} else {
			mbean = new StandardMBean(object, (Class) mbeanInterface);
		}
		ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, new ObjectName(name));
		MBeanLocalRegistry.getInstance().register(name, object);
	}
}
