package com.briberia.commons.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about the JMX agent of this JVM.
 */
public class JMXServerUtils {

	/**
	 * @return the ports of the JMX agent running in this JVM, empty when it has none
	 */
	public static List<String> getJMXActivePorts() {
		List<String> ports = new ArrayList<String>();
		String port = System.getProperty("com.sun.management.jmxremote.port");
		if (port != null) {
			ports.add(port);
		}
		return ports;
	}
}
