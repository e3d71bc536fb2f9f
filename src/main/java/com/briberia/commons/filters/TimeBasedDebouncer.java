package com.briberia.commons.filters;

import com.briberia.commons.management.MBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns raw states into an alarm state. An "on" value must persist for the debounce duration
 * before it is reported. The alarm then holds until a non-on value has lasted for the latch
 * duration.
 */
public class TimeBasedDebouncer implements Filter {
	/**
	 * The "off" value - or normalState.
	 */
	private List<Integer> off = new ArrayList<Integer>();

	/**
	 * The "on" value - or errorState.
	 */
	private List<Integer> on = new ArrayList<Integer>();

	/**
	 * The reset state (usually the same as off)
	 */
	private int reset = 0;

	/**
	 * The debounce duration (in milliseconds)
	 */
	private int duration;

	/**
	 * The number of occurrences allowed
	 */
	private static final int occurrence = 1;

	/**
	 * The latch duration (in milliseconds)
	 */
	private int latch = 0;

	/**
	 * Timer for latching.
	 */
	private long alarmTimer = 0;

	/**
	 * Timer for debounce.
	 */
	private long debouncedError = 0;

	/**
	 * The calculated occurrences of an alarm
	 */
	private List<Long> alarmsOccurrences;

	/**
	 * The current alarm state.
	 */
	private int alarmState;

	// duration
	public static final int TIMEBASEDDEBOUNCER_DURATION_DEFAULT = 15;

	public static final int TIMEBASEDDEBOUNCER_LATCH_DEFAULT = 0;
	
	public static final int TIMEBASEDFREEZEDEBOUNCER_LATCH_DEFAULT = 0;

	protected static boolean ENABLED = true;

	private static final Log log = LogFactory.getLog(TimeBasedDebouncer.class);

	static {
		// Runs once per class load. A registration failure is only logged, and the filter stays
		// usable.
		try {
			MBeanUtils.registerMBean(new TimeBasedDebouncerManager(), TimeBasedDebouncerManagerMBean.MBEAN_NAME,
					TimeBasedDebouncerManagerMBean.class);
		} catch (Exception e) {
			log.warn("Failed to register MBean " + e.getMessage());
		}
	}

	public TimeBasedDebouncer() {
		this(occurrence, 0, 0);
	}

	public TimeBasedDebouncer(int on, int off, int reset) {
		this(on, off, reset, getDefaultDebouncerDuration(), getDefaultLatchDuration());
	}

	public TimeBasedDebouncer(List<Integer> on, List<Integer> off, int reset) {
		this(on, off, reset, getDefaultDebouncerDuration(), getDefaultLatchDuration());
	}

	public static int getDefaultDebouncerDuration() {
		// Integer.getInteger returns null for a missing or non-numeric property, so either case
		// falls back to the default, in seconds.
		final Integer defaultDuration = Integer.getInteger("com.briberia.monako.data.TimeBasedDebouncerDuration");
		if (defaultDuration != null) {
			return defaultDuration;
		} else {
			return TIMEBASEDDEBOUNCER_DURATION_DEFAULT;
		}
	}

	public static int getDefaultLatchDuration() {
		final Integer defaultLatchDuration = Integer.getInteger("com.briberia.monako.data.TimeBasedLatchDuration");
		if (defaultLatchDuration != null) {
			return defaultLatchDuration;
		} else {
			return TIMEBASEDDEBOUNCER_LATCH_DEFAULT;
		}
	}
	
	public static int getDefaultFreezeLatchDuration() {
		final Integer defaultFreezeLatchDuration = Integer.getInteger("com.briberia.monako.data.TimeBasedFreezeLatchDuration");
		if (defaultFreezeLatchDuration != null) {
			return defaultFreezeLatchDuration;
		} else {
			return TIMEBASEDFREEZEDEBOUNCER_LATCH_DEFAULT;
		}
	}

	public TimeBasedDebouncer(int on, int off, int reset, int duration, int latch) {
		List<Integer> onList = new ArrayList<Integer>(occurrence);
		onList.add(on);
		List<Integer> offList = new ArrayList<Integer>(occurrence);
		offList.add(off);
		init(onList, offList, reset, duration, latch);
	}

	/**
	 * The lists are kept as given, not copied, so setOn and setOff change the caller's lists. Both
	 * must be non-empty, since element 0 is the value written to the alarm state.
	 */
	public TimeBasedDebouncer(List<Integer> on, List<Integer> off, int reset, int duration, int latch) {
		init(on, off, reset, duration, latch);
	}

	/**
	 * reset must run before the first setState because it creates alarmsOccurrences. setDuration
	 * and setLatch already call it.
	 */
	private void init(List<Integer> on, List<Integer> off, int reset, int duration, int latch) {
		this.off = off;
		this.on = on;
		this.reset = reset;
		setDuration(duration);
		setLatch(latch);
		reset();
	}

	public boolean isOff() {
		return (off.contains(alarmState));
	}

	public boolean isOn() {
		return (on.contains(alarmState));
	}

	/**
	 * Forces a transition to the off state.
	 *
	 * @param now
	 *            what's the time now.
	 * @return whether the resulting state is off
	 */
	public boolean off(long now) {
		setState(off.get(0), now);
		return isOff();
	}

	/**
	 * Forces a transition to the on state.
	 *
	 * @param now
	 *            what's the time now.
	 * @return whether the resulting state is on
	 */
	public boolean on(long now) {
		setState(on.get(0), now);
		return isOn();
	}


	/**
	 * Feeds a new raw state and returns the debounced and latched alarm state.
	 *
	 * @param value
	 * @param now
	 *            what's the time now.
	 *
	 * @return the current alarm state
	 */
	public int setState(int value, long now) {
		// While disabled, the raw value passes straight through and the timers are left untouched.
		if (!ENABLED) {
			alarmState = value;
			return value;
		}

		int debouncedState = durationDebounce(value, now);
		handleDebouncedState(value, debouncedState, now);
		return alarmState;
	}

	/**
	 * Suppresses "on" values that last shorter than the debounce duration.
	 *
	 * @param value
	 * @param now
	 * @return the debounced value
	 */
	private int durationDebounce(int value, long now) {

		if (!on.contains(value)) {
			// non-error, reset debounce timer
			debouncedError = 0;

		} else if (debouncedError == 0) {
			// start debounce timer
			debouncedError = now;
		}
		// debouncedError 0 means no timer is running. Restarting it at now makes a steady on value
		// report on once per duration. For example, with duration 15000 and on from 1000, on is
		// reported at the first call at or after 16000, then 15000 ms after that call. alarmState
		// holds in between.
		if (debouncedError != 0 && (now - debouncedError) >= duration) {

			// this is the value we are going with now
			debouncedError = now;
			return on.get(0);
		} else if (on.contains(value)) {

			// while in debounce, return the off value
			return off.get(0);
		} else {
			return value;
		}
	}

	private void handleDebouncedState(int value, int debouncedState, long now) {
		if (on.contains(debouncedState)) {
			saveErrorTime(now);
			// With occurrence fixed at 1, the list holds just the latest on time here, so this
			// test always passes.
			if (alarmsOccurrences.size() >= occurrence) {
				alarmState = on.get(0);
			} else {
				if (on.contains(value)) {
					alarmState = off.get(0);
				} else {
					alarmState = value;
				}
			}
		}
		// detect a call to latch
		if (on.contains(value)) {

			// clear latch timer
			alarmTimer = 0;
		} else if (alarmTimer == 0) {

			// (re)start latch timer
			alarmTimer = now;
		}
		// alarmTimer -1 (set by reset) means no on value has been seen since reset, so non-on
		// values pass through at once. Otherwise the alarm follows the raw value once latch ms
		// have passed since the first non-on value. With latch 0 that happens on the same call.
		if ((alarmTimer == -1) || ((alarmTimer != 0) && (now - alarmTimer) >= latch)) {
			alarmState = value;
		}
	}

	private void saveErrorTime(long now) {
		while (alarmsOccurrences.size() >= occurrence)
			alarmsOccurrences.remove(0);
		alarmsOccurrences.add(new Long(now));
	}

	public int getDuration() {
		return duration;
	}

	/**
	 *
	 * @param seconds
	 *            the debounce duration in seconds
	 */
	public void setDuration(int seconds) {
		// Stored in milliseconds, e.g. 15 gives 15000. Values above 2147483 overflow int. Also
		// resets all alarm state.
		this.duration = seconds * 1000;
		reset();
	}

	public int getLatch() {
		return latch;
	}

	/**
	 *
	 * @param seconds
	 *            the latch duration in seconds
	 */
	public void setLatch(int seconds) {
		// Uses the same conversion and reset as setDuration.
		this.latch = seconds * 1000;
		reset();
	}

	public int getOn() {
		return on.get(0);
	}

	public void setOn(int on) {
		this.on.clear();
		this.on.add(on);
	}

	public int getOff() {
		return off.get(0);
	}

	public void setOff(int off) {
		this.off.clear();
		this.off.add(off);
	}

	public int getAlarmState() {
		return alarmState;
	}

	public int reset() {
		alarmsOccurrences = new ArrayList<Long>(occurrence);
		alarmState = reset;
		debouncedError = 0;
		alarmTimer = -1;
		return alarmState;
	}
}
