package com.ixdaria.afc.util;

/** A task that sleeps between rounds and can be woken. */
public interface WakeableTask extends Runnable
{
    /** Wakes the task if it waits. */
    void wake();
}
