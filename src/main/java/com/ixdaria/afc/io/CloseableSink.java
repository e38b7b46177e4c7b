/*
 * Keeps a storage manager's state in separate thread-safe collections, each guarded by its own
 * lock, and passes events to listeners. Operations and deletes change their set first and then
 * fire the event, so a listener that is called back already sees the new state. Pending paths
 * change without any event. Streams added here stay until closeAll takes them all, so one call
 * ends whatever a manager left open.
 */
package com.ixdaria.afc.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where a storage manager reports its work: the operations in progress, the paths with pending
 * writes or deletes, error messages, and the streams it leaves open (closed together by
 * {@link #closeAll()}). Listeners receive every event; without listeners errors go to standard error.
 */
public class CloseableSink
{
    /** Receives the events of a {@link CloseableSink}: kind ("error", "start", "end", "deleteStart", "deleteFailed") and text. */
    public interface Listener
    {
        void onEvent(String kind, String message);
    }

    /**
     * Created once when the class loads; every caller of getDefault shares its sets and listeners.
     */
    private static final CloseableSink DEFAULT = new CloseableSink();

    /**
     * Insertion order keeps operations in the order they started. A name started twice is held
     * once, so the first endOperation removes it.
     */
    private final Set<String> operations = new LinkedHashSet<String>();
    private final Set<String> pending = new HashSet<String>();
    private final Set<String> deleting = new HashSet<String>();
    private final List<Closeable> closeables = new ArrayList<Closeable>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    /** The sink shared by managers that were given none. */
    public static CloseableSink getDefault()
    {
        return DEFAULT;
    }

    public void addListener(Listener l)
    {
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l)
    {
        synchronized (listeners)
        {
            listeners.remove(l);
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners during the call, and a slow listener does not block registration. Errors are
     * printed to standard error only when no listener is registered; other kinds of event are then
     * dropped.
     */
    private void fire(String kind, String message)
    {
        List<Listener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<Listener>(listeners);
        }
        if (copy.isEmpty() && "error".equals(kind))
            System.err.println(message);
        for (Listener l : copy)
            l.onEvent(kind, message);
    }

    public void fireErrorEvent(String message)
    {
        fire("error", message);
    }

    public void startOperation(String name)
    {
        synchronized (operations)
        {
            operations.add(name);
        }
        fire("start", name);
    }

    public void endOperation(String name)
    {
        synchronized (operations)
        {
            operations.remove(name);
        }
        fire("end", name);
    }

    /** Operations started and not yet ended. */
    public List<String> getOperations()
    {
        synchronized (operations)
        {
            return new ArrayList<String>(operations);
        }
    }

    public void markPending(String path)
    {
        synchronized (pending)
        {
            pending.add(path);
        }
    }

    public void clearPending(String path)
    {
        synchronized (pending)
        {
            pending.remove(path);
        }
    }

    public boolean isPending(String path)
    {
        synchronized (pending)
        {
            return pending.contains(path);
        }
    }

    /**
     * Changes only the set; fireDeleteStartEvent does the same and also notifies listeners.
     */
    public void onDeleteStart(String path)
    {
        synchronized (deleting)
        {
            deleting.add(path);
        }
    }

    public void onDeleteFailed(String path)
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

    public void fireDeleteStartEvent(String path)
    {
        onDeleteStart(path);
        fire("deleteStart", path);
    }

    public void fireDeleteFailedEvent(String path)
    {
        onDeleteFailed(path);
        fire("deleteFailed", path);
    }

    /** Keeps the stream to be closed by {@link #closeAll()}. */
    public void add(Closeable c)
    {
        synchronized (closeables)
        {
            closeables.add(c);
        }
    }

    public void remove(Closeable c)
    {
        synchronized (closeables)
        {
            closeables.remove(c);
        }
    }

    /** Closes every kept stream; a failure is reported as an error event and the rest are still closed. */
    public void closeAll()
    {
        // The list is copied and cleared under the lock and then closed outside it. A stream whose
        // close calls remove therefore does not change the list being walked, and a stream added
        // during closeAll is kept for the next call.
        List<Closeable> copy;
        synchronized (closeables)
        {
            copy = new ArrayList<Closeable>(closeables);
            closeables.clear();
        }
        for (Closeable c : copy)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                fireErrorEvent("[CloseableSink.closeAll] " + e.getMessage());
            }
        }
    }
}
