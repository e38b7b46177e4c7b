/*
 * Adds two pieces of shared state to the pool, each guarded by its own lock: the set of paths
 * marked as being deleted, which isDeleting queries, and the list of error listeners that
 * fireErrorEvent notifies.
 */
package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cloud managers' shared worker pool ({@link TaskExecutor}) that also tracks the paths being
 * deleted and passes error messages on to its listeners.
 */
public class FileCacheFactory extends TaskExecutor
{
    /** Receives the error messages of {@link FileCacheFactory#fireErrorEvent(String)}. */
    public interface ErrorListener
    {
        void onError(String message);
    }

    /**
     * A set, so marking a path twice and unmarking it once clears it.
     */
    private final Set<String> deleting = new HashSet<String>();
    /**
     * A list, so a listener added twice receives each message twice and removeErrorListener drops
     * one copy.
     */
    private final List<ErrorListener> listeners = new ArrayList<ErrorListener>();

    public FileCacheFactory(ThreadGroup group, int maxThreads)
    {
        super(group, maxThreads);
    }

    public FileCacheFactory(int maxThreads)
    {
        super(maxThreads);
    }

    public void markDeleting(String path)
    {
        synchronized (deleting)
        {
            deleting.add(path);
        }
    }

    public void unmarkDeleting(String path)
    {
        synchronized (deleting)
        {
            deleting.remove(path);
        }
    }

    public boolean isDeleting(String path)
    {
        synchronized (deleting)
        {
            return deleting.contains(path);
        }
    }

    public void addErrorListener(ErrorListener l)
    {
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    public void removeErrorListener(ErrorListener l)
    {
        synchronized (listeners)
        {
            listeners.remove(l);
        }
    }

    /** Hands the message to every listener; with none it goes to standard error. */
    public void fireErrorEvent(String message)
    {
        List<ErrorListener> copy;
        synchronized (listeners)
        {
            // Listeners run on the caller's thread outside the lock, so one may add or remove
            // listeners without a ConcurrentModificationException.
            copy = new ArrayList<ErrorListener>(listeners);
        }
        if (copy.isEmpty())
            System.err.println(LogHelper.getLogPrefix() + message);
        for (ErrorListener l : copy)
            l.onError(message);
    }
}
