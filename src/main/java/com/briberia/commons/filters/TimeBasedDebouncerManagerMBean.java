package com.briberia.commons.filters;

import org.apache.commons.lang.ClassUtils;

/**
 * JMX MBean that switches the debouncing of every TimeBasedDebouncer on and off.
 */
public interface TimeBasedDebouncerManagerMBean {

	public static final String MBEAN_NAME = ClassUtils.getPackageName(TimeBasedDebouncerManagerMBean.class)
			+ ":name=TimeBasedDebouncerManager";

	/**
	 * @return false when raw states pass through every TimeBasedDebouncer unfiltered
	 */
	boolean isEnabled();

	void setEnabled(boolean enabled);
}
