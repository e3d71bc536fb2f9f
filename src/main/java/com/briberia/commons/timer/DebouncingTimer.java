package com.briberia.commons.timer;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a mechanism to debounce an input so the input does not fire multiple events within a specified period.
 * Each call to {@link #delayExecution()} cancels the pending execution and schedules the task again
 * after the debounce time, on a single {@link Timer} that runs while an execution is pending.
 */
public class DebouncingTimer
{
    /**
     * Internal logger
     */
    private static final Log log = LogFactory.getLog(DebouncingTimer.class);

    /**
     * Timer modified by the reschedule, present while a run is pending
     */
    private Timer timer;

    /**
     * TimerTask to achieve within the timer executer
     */
    private final TimerTask task;

    /**
     * internal TimerTask use to debounce inputs according the debounceTime
     */
    private TimerTask internalTask;

    /**
     * Internal information for debouncing inputs
     */
    private final long debounceTime;

    /**
     * Internal lock guarding internalTask
     */
    private Object lock = new Object();

    /**
     * Create the reschedule Timer
     *
     * @param task         the TimerTask to achieve within the timer executer
     * @param debounceTime the delay before the task is executed after the last call to delayExecution
     */
    public DebouncingTimer(TimerTask task, long debounceTime)
    {
        this.task = task;
        this.debounceTime = debounceTime;
    }

    /**
     * Delays the execution of the {@link #task}
     */
    public void delayExecution()
    {
        synchronized (lock)
        {
            if (internalTask != null)
            {
                internalTask.cancel();
                // purge() drops the cancelled task from the timer queue so that frequent calls do
                // not pile up cancelled entries.
                timer.purge();
            }

            if (timer == null)
            {
                // One Timer thread runs every execution, so runs of the task never overlap and a slow
                // run delays the next one. It ends once no run is pending (see InternalTimerTask).
                timer = new Timer("Debouncing Timer");
            }
            internalTask = new InternalTimerTask();
            // Each call restarts the full delay. With 200 ms, calls at 0 ms and 150 ms produce a
            // single run at 350 ms.
            timer.schedule(internalTask, debounceTime);
        }
    }

    /**
     * Internal task that runs the debounced task once the debounce time has elapsed.
     */
    private class InternalTimerTask extends TimerTask
    {
        /**
         * {@inheritDoc}
         */
        public void run()
        {
            synchronized (lock)
            {
                // Must be set under the lock so we don't cancel() an internal
                // timer. A newer task scheduled meanwhile stays, so it can still be cancelled.
                if (internalTask == this)
                {
                    internalTask = null;
                }
            }
            // Exceptions are caught so they cannot end the Timer thread; once that thread ends,
            // every later schedule() call throws IllegalStateException.
            try
            {
                task.run();
            }
            catch (Exception e)
            {
                log.error("Unable to execute task.");
            }
            synchronized (lock)
            {
                // No run pending: the thread ends after this run, so a dropped DebouncingTimer
                // leaves no thread behind.
                if (internalTask == null)
                {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    }
}
