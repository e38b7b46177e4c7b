/*
 * Tracks the retries of one operation. A caller checks isExhausted and then calls waitNext, which
 * computes the delay from the current count and then raises the count, so each call makes the next
 * DEFAULT wait longer.
 */
package com.ixdaria.afc.util;

/**
 * Counts the retries of a failing operation and waits between them: with {@link #DEFAULT} the
 * wait grows by the factor each time (interval, interval*factor, ...), with {@link #FIXED} it stays.
 */
public class RetryPolicy
{
    public static final int DEFAULT = 0;
    public static final int FIXED = 1;

    private final int policy;
    private final int factor;
    private final int maxRetry;
    private final long interval;
    private int retryCount = 0;

    public RetryPolicy(int policy, int factor, int maxRetry, long interval)
    {
        this.policy = policy;
        // A factor below 1 becomes 1, so the wait never shrinks and the division in
        // getNextInterval is never by zero.
        this.factor = Math.max(1, factor);
        this.maxRetry = maxRetry;
        // A negative interval becomes 0, and waitNext then counts the retry without waiting.
        this.interval = Math.max(0L, interval);
    }

    public boolean isExhausted()
    {
        // A maxRetry of 0 or less is exhausted from the start.
        return retryCount >= maxRetry;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    /** The wait before the next retry in milliseconds. */
    public long getNextInterval()
    {
        if (policy == FIXED)
            return interval;
        long w = interval;
        // With interval 1000 and factor 2, retry counts 0, 1 and 2 give 1000, 2000 and 4000. The
        // loop stops multiplying before w could pass Long.MAX_VALUE.
        for (int i = 0; i < retryCount && w < Long.MAX_VALUE / factor; i++)
            w *= factor;
        return w;
    }

    /** Waits the next interval on the monitor (a notify on it ends the wait early) and counts the retry. */
    public void waitNext(Object monitor) throws InterruptedException
    {
        long w = getNextInterval();
        // The retry is counted before the wait, so a wait that ends in an InterruptedException
        // still uses up one retry.
        retryCount++;
        if (w > 0)
        {
            // Object.wait requires holding the monitor's lock, so the wait is done inside this
            // synchronized block.
            synchronized (monitor)
            {
                monitor.wait(w);
            }
        }
    }
}
