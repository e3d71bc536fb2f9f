package com.briberia.commons.management;

/**
 * Told when an MBean is unregistered from its JMX server.
 */
public interface LostNotification {

	void lostNotification();
}
