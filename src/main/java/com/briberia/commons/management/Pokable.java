package com.briberia.commons.management;

/**
 * An MBean that can be poked, so that MBeanConnector can check that its connection is alive.
 */
public interface Pokable {

	void poke();
}
