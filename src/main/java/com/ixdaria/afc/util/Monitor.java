/*
 * Renames Sleeper's cancel and isCancelled as stop and isStopped. Once stopped, every sleep
 * returns at once until the inherited reset is called.
 */
package com.ixdaria.afc.util;

/** A stop signal: {@link #stop()} cancels every wait on it. */
public class Monitor extends Sleeper
{
    public void stop()
    {
        cancel();
    }

    public boolean isStopped()
    {
        return isCancelled();
    }
}
