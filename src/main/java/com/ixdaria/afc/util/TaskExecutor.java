/*
 * Runs queued Runnables in arrival order on at most maxThreads daemon threads. submit appends the
 * task and its name, and starts a worker only while there are fewer workers than pending tasks.
 * Each worker takes from the head, runs the task under its name, calls the Task and Signalable
 * hooks, and exits once the queue is empty. All state is guarded by the executor's monitor, and
 * notifyAll after each change wakes callers waiting in submit or shutdown.
 */
package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs submitted tasks on up to a fixed number of worker threads (of the given thread group), in
 * the order they came. Workers are started when needed and end when the queue is empty. A task
 * that is also a {@link Task} gets its onFinish() call after it ran, a {@link Signalable} its signal().
 */
public class TaskExecutor
{
    private final ThreadGroup group;
    private final int maxThreads;
    /**
     * queue and names run in parallel: each name sits at its task's index, so both are always
     * added and removed together.
     */
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private final List<Runnable> running = new ArrayList<Runnable>();
    private final List<String> names = new LinkedList<String>();
    private int workers = 0;
    private boolean shutdown = false;
    private static int seq = 0;

    public TaskExecutor(ThreadGroup group, int maxThreads)
    {
        this.group = group != null ? group : Thread.currentThread().getThreadGroup();
        // Zero or a negative count becomes one.
        this.maxThreads = Math.max(1, maxThreads);
    }

    public TaskExecutor(int maxThreads)
    {
        this(null, maxThreads);
    }

    public final int getMaxThreads()
    {
        return maxThreads;
    }

    /** Queues the task; it runs on a worker thread named after the description. */
    public void submit(Runnable task, String description)
    {
        submit(task, description, false);
    }

    /**
     * Queues the task. With wait set, the caller blocks until a worker is free to take it (the
     * queue holds no more tasks than there are workers).
     */
    public synchronized void submit(Runnable task, String description, boolean wait)
    {
        if (shutdown)
            throw new IllegalStateException("TaskExecutor is shut down");
        // With wait set, this blocks while waiting plus running tasks fill every worker slot: with
        // maxThreads 2, one task running and one queued, a third caller waits. The timed wait
        // rechecks every second; shutdown or an interrupt ends the wait, and the task is queued
        // anyway.
        while (wait && queue.size() + running.size() >= maxThreads && !shutdown)
        {
            try
            {
                wait(1000L);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
        queue.add(task);
        names.add(description == null ? "Task" : description);
        // With maxThreads 4, two workers and three pending tasks, a third worker starts; with
        // three workers and three tasks, none does.
        if (workers < maxThreads && workers < queue.size() + running.size())
        {
            workers++;
            Thread t = new Thread(group, this::work, "TaskExecutor-" + (++seq));
            t.setDaemon(true);
            t.start();
        }
        notifyAll();
    }

    public void execute(Runnable task, String description)
    {
        submit(task, description, false);
    }

    private void work()
    {
        while (true)
        {
            Runnable task;
            String name;
            synchronized (this)
            {
                // A worker exits on an empty queue; the decrement and notifyAll under the lock let
                // shutdown(true) see the last worker go.
                if (queue.isEmpty())
                {
                    workers--;
                    notifyAll();
                    return;
                }
                task = queue.removeFirst();
                name = names.remove(0);
                running.add(task);
            }
            // The thread runs under the task's description and gets its old name back in finally.
            String old = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try
            {
                task.run();
            }
            catch (Throwable t)
            {
                // A failing task is only logged; the worker moves on to the next one.
                System.err.println(LogHelper.getLogPrefix() + "[TaskExecutor] " + name + ": " + t);
            }
            finally
            {
                if (task instanceof Task)
                {
                    try
                    {
                        ((Task) task).onFinish();
                    }
                    catch (RuntimeException e)
                    {
                        System.err.println(LogHelper.getLogPrefix() + "[TaskExecutor] " + name + ".onFinish: " + e);
                    }
                }
                if (task instanceof Signalable)
                    ((Signalable) task).signal();
                Thread.currentThread().setName(old);
                synchronized (this)
                {
                    running.remove(task);
                    notifyAll();
                }
            }
        }
    }

    /** Tasks waiting or running. */
    public synchronized int getTaskCount()
    {
        return queue.size() + running.size();
    }

    /** Tasks running now. */
    public synchronized int getActiveCount()
    {
        return running.size();
    }

    /** A copy of the running and waiting tasks. */
    public synchronized List<Object> getTasks()
    {
        List<Object> out = new ArrayList<Object>(running);
        out.addAll(queue);
        return out;
    }

    public synchronized boolean isShutdown()
    {
        return shutdown;
    }

    /** Takes no more tasks; with wait set, returns only after every queued task has run. */
    public void shutdown(boolean wait)
    {
        synchronized (this)
        {
            shutdown = true;
            notifyAll();
            // With wait set, this returns once no worker is alive and nothing is queued; an
            // interrupt returns early with the flag restored.
            while (wait && (workers > 0 || !queue.isEmpty()))
            {
                try
                {
                    wait(1000L);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Drops the waiting tasks (running ones finish). */
    public synchronized void clear()
    {
        queue.clear();
        names.clear();
        notifyAll();
    }
}
