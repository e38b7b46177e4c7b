/*
 * The same executor as TaskExecutor under another name; it adds no behaviour.
 */
package com.ixdaria.afc.util;

/** A {@link TaskExecutor} under the name these callers use. */
public class ThreadCache extends TaskExecutor
{
    public ThreadCache(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }
}
