package com.briberia.commons.generic;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Blocking FIFO queue with one extra overwritable slot that is always handed out before the queued
 * elements.
 */
public class MTQueueOverwriteLast {

    public class Closed extends RuntimeException {
        private Closed() {
            super("Tried to access closed MTQueueOverwriteLast");
        }
    }

    /**
     * 500 is only the initial capacity; the list grows without limit.
     */
    protected List elements = new ArrayList(500);
    private boolean closed = false;
    private Object last = null; // holds a single overwritable element

    /** Get and remove element from queue, block if empty.
      * @exception InterruptedException If thread interrupted while waiting.
    **/
    public final synchronized Object get() throws InterruptedException, Closed {
        try {
            // Closed is checked only on an empty queue, so elements present at close are still
            // handed out.
            while ((elements.size() <= 0) && (last == null)) {
                if (closed) {
                    throw new Closed();
                }
                wait();
            }
            if (last != null) {
                Object o = last;
                last = null;
                return o;
            } else {
                return elements.remove(0);
            }
        } catch (NoSuchElementException e) {
            // This should never happen. It's a bug.
            throw new Error("Internal error (com.briberia.icontrol.tools.MTQueue)");
        }
    }

    /**
     * Get and remove element from queue, wait up to "time" millisec before timeout.
     */
    public final synchronized Object get(int time) throws InterruptedException, Closed {
        try {
            while (true) {
                if ((elements.size() > 0) || (last != null)) {
                    if (last != null) {
                        Object o = last;
                        last = null;
                        return o;
                    } else {
                        return elements.remove(0);
                    }
                }
                if (closed) {
                    throw new Closed();
                }
                wait(time);
                // Time 0 waits without limit and never returns null. With a timeout, a queue that
                // is still empty after waking returns null, even when close caused the wake-up.
                if ((time != 0) && (elements.size() <= 0) && (last == null)) {
                    return null;
                }
            }
        } catch (NoSuchElementException e) {
            // this should never happen. It's a bug.
            throw new Error("Internal error (com.briberia.icontrol.tools.MTQueue)");
        }
    }

    public final synchronized boolean isEmpty() {
        return ((elements.size() <= 0) && (last == null));
    }

    /** Add element. */
    public final synchronized void send(Object new_element) throws Closed {
        if (closed) {
            throw new Closed();
        }
        elements.add(new_element);
        // One new element wakes at most one waiter.
        notify();
    }

    /**
     * Set the element returned next, replacing any element previously set this way.
     */
    public final synchronized void sendOverwrite(Object new_element) throws Closed {
        if (closed) {
            throw new Closed();
        }
        // A previous overwrite element that was not yet taken is dropped.
        last = new_element;
        notify();
    }

    public synchronized int size() {
        // The overwrite slot counts as one element when set.
        return elements.size() + (last == null ? 0 : 1);
    }

    public synchronized void clear() {
        elements.clear();
        last = null;
    }

    public synchronized void close() {
        closed = true;
        // wake every waiting thread
        notifyAll();
    }
}
