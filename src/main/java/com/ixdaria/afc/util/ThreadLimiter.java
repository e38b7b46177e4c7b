/*
 * TaskExecutor under another name; both constructors pass straight through, so a null group means
 * the constructing thread's group.
 */
package com.ixdaria.afc.util;

/** A {@link TaskExecutor} under the name these callers use. */
public class ThreadLimiter extends TaskExecutor
{
    public ThreadLimiter(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }

    public ThreadLimiter(int maxThreads)
    {
        super(maxThreads);
    }
}
