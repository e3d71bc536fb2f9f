package com.briberia.commons.filters;

/**
 * The MBean that TimeBasedDebouncer registers to read and set its ENABLED flag.
 */
public class TimeBasedDebouncerManager implements TimeBasedDebouncerManagerMBean {

	public boolean isEnabled() {
		return TimeBasedDebouncer.ENABLED;
	}

	public void setEnabled(boolean enabled) {
		TimeBasedDebouncer.ENABLED = enabled;
	}
}
