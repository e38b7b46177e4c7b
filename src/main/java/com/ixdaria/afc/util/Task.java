package com.ixdaria.afc.util;

/** A unit of work for a {@link TaskExecutor}. */
public interface Task
{
    /** Called by the executor after run() returned or threw. */
    default void onFinish()
    {
    }
}
