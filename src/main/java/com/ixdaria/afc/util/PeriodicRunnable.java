/*
 * Adds nothing but a constructor that passes the interval unchanged to AbstractTimedTask.
 */
package com.ixdaria.afc.util;

/** An {@link AbstractTimedTask} under the name these callers use. */
public abstract class PeriodicRunnable extends AbstractTimedTask
{
    protected PeriodicRunnable(long interval)
    {
        super(interval);
    }
}
