package com.briberia.commons.timer;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The HashsetWatchDog class contains a infinite loop with a sleep, running on its own thread.
 * On each wake-up, the {@link AtomicCaller#timeoutCallback()} method is called for every watched
 * element whose {@link AtomicCaller#getAtomicTime()} is older than the timeout.
 */
public class HashsetWatchDog<Caller extends AtomicCaller>
        implements Runnable
{
    private static final Log log = LogFactory.getLog(HashsetWatchDog.class);

    /**
     * HashSet of watched element.
     */
    public final ConcurrentHashMap<Caller, Boolean> hashMap = new ConcurrentHashMap<Caller, Boolean>();

    /**
     * when the getAtomicTime method is called, it will be tested to see if
     * the time exceeds the constructor's timeout. If the time is to long, the
     * timeout method will be called.
     */
    private final long timeout;

    /**
     * Set the delay between the HashsetWatchDog loop
     */
    private final long watchdogDelay;

    /**
     * Systems' current time
     */
    private volatile long currentTime;

    /**
     * Constructs a HashsetWatchDog
     *
     * @param timeout       when the getAtomicTime method is called, it will be tested to see if
     *                      the time exceeds the constructor's timeout. If the time is to long, the
     *                      timeout method will be called.
     * @param watchdogDelay the time between the infinite loop and the timeout test on the element of the HashSet
     * @param nameThread    the name of the watchdog thread
     */
    public HashsetWatchDog(long timeout, long watchdogDelay, String nameThread)
    {
        // The watchdog thread is started by the constructor. Its loop ends only when that thread
        // is interrupted while sleeping, so it is a daemon thread that does not keep the JVM alive.
        this.timeout = timeout;
        this.watchdogDelay = watchdogDelay;

        // Build thread and start it
        Thread thread = new Thread(this, nameThread);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Insert the AtomicCaller in the HashSet
     *
     * @param atomicCaller the AtomicCaller implementation that will be test during the infinite loop{@link HashsetWatchDog#run()}.
     */
    public void insertAtomicTimer(Caller atomicCaller)
    {
        // The map serves as a concurrent set and the Boolean value is never read. Inserting an
        // equal caller twice keeps one entry.
        hashMap.put(atomicCaller, Boolean.TRUE);
    }

    /**
     * Remove the AtomicCaller in the HashSet
     *
     * @param atomicCaller the AtomicCaller implementation that will be removed to avoid it's test during the infinite loop{@link HashsetWatchDog#run()}.
     */
    public void removeAtomicTimer(Caller atomicCaller)
    {
        hashMap.remove(atomicCaller);
    }

    /**
     * Return the time recorded at the last wake-up of the watchdog loop.
     */
    public long getCurrentTime()
    {
        // This is 0 until the first wake-up, one watchdogDelay after construction. It is volatile
        // so other threads see the latest value.
        return currentTime;
    }

    /**
     * Main body of this HashSet with a infinite for loop that wakes up every
     * <code>watchdogDelay</code> time.
     */
    public void run()
    {
        for (; ; )
        {
            try
            {
                Thread.sleep(watchdogDelay);

                currentTime = System.currentTimeMillis();
                // With timeout 5000 and a current time of 100000, every caller whose atomic time
                // is below 95000 is called back.
                long timeExpired = currentTime - timeout;

                // Currently a list of AtomicCaller
                for (Caller atomicCaller : hashMap.keySet())
                {
                    // Current atomicCaller time exceed the timeout
                    if (atomicCaller.getAtomicTime() < timeExpired)
                    {
                        // Timed out, call the timeout Callback. A failing one must not end the
                        // watchdog for the other callers.
                        try
                        {
                            atomicCaller.timeoutCallback();
                        }
                        catch (RuntimeException e)
                        {
                            log.error("Timeout callback failed for " + atomicCaller, e);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
