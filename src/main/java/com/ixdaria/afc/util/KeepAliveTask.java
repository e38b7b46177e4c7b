/*
 * Fills the doAction hook of AbstractTimedTask with a call to tick, so a subclass only supplies
 * tick, and hands the interval to the superclass unchanged.
 */
package com.ixdaria.afc.util;

/** Calls {@link #tick()} once per period until stopped: keeps a connection alive. */
public abstract class KeepAliveTask extends AbstractTimedTask
{
    protected KeepAliveTask(long interval)
    {
        super(interval);
    }

    public abstract void tick();

    protected void doAction()
    {
        tick();
    }
}
