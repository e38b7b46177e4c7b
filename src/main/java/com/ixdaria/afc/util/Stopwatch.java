/*
 * Stores the start as System.currentTimeMillis. getElapsed subtracts the start from the current
 * time, and restart moves the start to now.
 */
package com.ixdaria.afc.util;

/** Measures the time since it was made (or last restarted). */
public class Stopwatch
{
    private long start = System.currentTimeMillis();

    public long getElapsed()
    {
        return System.currentTimeMillis() - start;
    }

    public void restart()
    {
        start = System.currentTimeMillis();
    }
}
