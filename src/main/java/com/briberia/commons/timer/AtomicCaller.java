package com.briberia.commons.timer;

/**
 * Implementations of this interface are watched by a {@link HashsetWatchDog}. When the time returned by
 * {@link #getAtomicTime()} is older than the watchdog's timeout, the callback method
 * {@link #timeoutCallback()} will be called.
 */
public interface AtomicCaller
{
    /**
     * No clock value is ever below Long.MAX_VALUE, so a caller returning this time never passes
     * the watchdog's expiry test and is never called back.
     */
    public static final long INFINITE_TIME = Long.MAX_VALUE;

    /**
     * @return when the getAtomicTime method is called, it will be tested to see if the
     * time exceeds the constructor's timeout parameter. If the time is to long, the
     * timeout method will be called.
     */
    long getAtomicTime();

    /**
     * This method will be called when the atomic time is older than the watchdog's timeout.
     */
    void timeoutCallback();
}
