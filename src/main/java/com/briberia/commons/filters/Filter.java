package com.briberia.commons.filters;

/**
 * Turns a stream of raw states into a filtered state.
 */
public interface Filter {

	/**
	 * Feeds a new raw state.
	 *
	 * @param value the raw state
	 * @param now what's the time now, in milliseconds
	 * @return the filtered state
	 */
	int setState(int value, long now);
}
