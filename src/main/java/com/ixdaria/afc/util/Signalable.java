package com.ixdaria.afc.util;

/** Work that waits and can be signalled. */
public interface Signalable
{
    /** Wakes the work waiting for a condition. */
    void signal();
}
