package com.briberia.commons.management;

/**
 * Told by an MBeanConnector when its MBean is found and when it is lost.
 */
public interface MBeanConnectorListener<T> {

	void mbeanFound(T mbean);

	void mbeanLost();
}
