/*
 * Passes each constructor straight to TaskExecutor.
 */
package com.ixdaria.afc.util;

/** A {@link TaskExecutor} under the name these callers use. */
public class ConcurrencyManager extends TaskExecutor
{
    public ConcurrencyManager(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }

    /** A pool whose threads run in a new thread group of the given name. */
    public ConcurrencyManager(String poolName, int maxThreads)
    {
        // Each instance gets its own new group, so two pools with the same name still have
        // separate groups.
        super(new ThreadGroup(poolName), maxThreads);
    }

    public ConcurrencyManager(int maxThreads)
    {
        super(maxThreads);
    }
}
