/*
 * Keeps listeners in registration order under the object's lock; duplicates are found with equals
 * and null is ignored, so unregister removes the one stored copy.
 */
package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.List;

/** The listeners a job has registered, in order; each is kept once. */
public class CallbackRegistry
{
    private final List<Object> callbacks = new ArrayList<Object>();

    public synchronized void register(Object callback)
    {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public synchronized void unregister(Object callback)
    {
        callbacks.remove(callback);
    }

    /** A copy of the registered listeners. */
    public synchronized List<Object> getCallbacks()
    {
        // Copied so callers can iterate while others register or unregister.
        return new ArrayList<Object>(callbacks);
    }
}
