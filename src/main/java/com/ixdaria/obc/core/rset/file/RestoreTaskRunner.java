/*
 * Runs each step in the caller's thread while keeping a list of the steps in progress. run() adds
 * the step before running it and removes it in a finally block, so a step that throws still leaves
 * the list.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the steps of a restore (downloads, merges, post-restore work) one after another in the
 * calling thread, so a step sees the files of the steps before it; getRunningTasks() lists the
 * steps running now.
 */
public class RestoreTaskRunner
{
    private final List running = new ArrayList();

    public void run(Runnable task, String name)
    {
        synchronized (running)
        {
            running.add(task);
        }
        try
        {
            task.run();
        }
        finally
        {
            synchronized (running)
            {
                running.remove(task);
            }
            // Runs after the removal, so getRunningTasks() no longer shows the step while its
            // finish hook runs; it also runs when the step threw.
            if (task instanceof Task) ((Task) task).onFinish();
        }
    }

    /** The work list of the run: the steps running now. */
    public List getList()
    {
        return getRunningTasks();
    }

    public List getRunningTasks()
    {
        synchronized (running)
        {
            // Returns a copy, so callers can iterate while other threads add or remove steps.
            return new ArrayList(running);
        }
    }
}
