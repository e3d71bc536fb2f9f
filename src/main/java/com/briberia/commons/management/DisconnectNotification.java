package com.briberia.commons.management;

/**
 * Told when the connection to a JMX server closes or fails.
 */
public interface DisconnectNotification {

	void disconnectNotification();
}
