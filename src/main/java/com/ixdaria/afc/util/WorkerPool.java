/*
 * TaskExecutor under another name; the constructors only forward their arguments, so every limit
 * comes from it.
 */
package com.ixdaria.afc.util;

/** A {@link TaskExecutor} under the name these callers use. */
public class WorkerPool extends TaskExecutor
{
    public WorkerPool(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }

    public WorkerPool(int maxThreads)
    {
        super(maxThreads);
    }
}
