/*
 * Coordinates threads through the object's own monitor. sleep waits in a loop that the awake and
 * cancelled flags, set by wakeUp and cancel, can end early. sleep clears awake when it leaves, and
 * reset clears both flags.
 */
package com.ixdaria.afc.util;

/**
 * Sleeps for a given time and can be woken early from another thread. A wake-up that comes while
 * nobody sleeps ends the next sleep at once. A cancelled sleeper no longer sleeps: every later call
 * returns at once.
 */
public class Sleeper
{
    private boolean awake = false;
    /**
     * The field is volatile because isCancelled reads it without the lock.
     */
    private volatile boolean cancelled = false;

    public Sleeper()
    {
    }

    /** Sleeps up to the given milliseconds; returns false when woken or cancelled before the time ran out. */
    public synchronized boolean sleep(long millis)
    {
        if (cancelled)
            return false;
        // A negative time counts as zero, so sleep(-5) only checks the flags and returns.
        long end = System.currentTimeMillis() + Math.max(0L, millis);
        try
        {
            long left;
            // Waiting in a loop on the time still left keeps spurious or unrelated notifications
            // from ending the sleep early.
            while (!awake && !cancelled && (left = end - System.currentTimeMillis()) > 0)
                wait(left);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so that the caller's thread still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
        // The result is computed before awake is cleared, so one wakeUp ends exactly one sleep. A
        // true result means the full time passed.
        boolean full = !awake && !cancelled;
        awake = false;
        return full;
    }

    /** Wakes a thread sleeping in {@link #sleep(long)}. */
    public synchronized void wakeUp()
    {
        awake = true;
        notifyAll();
    }

    /** Wakes any sleeper and makes all later sleeps return at once. */
    public synchronized void cancel()
    {
        cancelled = true;
        notifyAll();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /** Lets the sleeper sleep again after {@link #cancel()}. */
    public synchronized void reset()
    {
        cancelled = false;
        awake = false;
    }
}
