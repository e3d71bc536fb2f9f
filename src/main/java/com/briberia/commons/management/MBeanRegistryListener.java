package com.briberia.commons.management;

/**
 * Told by the MBeanLocalRegistry when an MBean of this JVM is registered and unregistered.
 */
public interface MBeanRegistryListener {

	void localMBeanFound(Object mbean);

	void localMBeanLost();
}
