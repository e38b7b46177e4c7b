/*
 * TaskExecutor under another name, adding nothing; a maxThreads below one still becomes one.
 */
package com.ixdaria.afc.util;

/** A {@link TaskExecutor} under the name these callers use. */
public class ThreadPool extends TaskExecutor
{
    public ThreadPool(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }

    public ThreadPool(int maxThreads)
    {
        super(maxThreads);
    }
}
