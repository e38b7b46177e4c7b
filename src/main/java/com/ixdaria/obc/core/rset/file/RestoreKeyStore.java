/*
 * An ordered, duplicate-free list of keys guarded by the store's lock; get(key) steps through it
 * so a caller can try each key in turn.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;

/**
 * The encryption keys a restore tries, in the order they were added (the backup set's key first,
 * then keys the user entered). A download that fails with one key goes on with the next one.
 */
public class RestoreKeyStore
{
    private final ArrayList keys = new ArrayList();

    /** The key after the given one (the first key for null); null when none is left. */
    public synchronized String get(String key)
    {
        // With keys A, B: get(null) gives A, get(A) gives B, get(B) gives null.
        int i = key == null ? 0 : indexOf(key) + 1;
        // A key not in the store gives null rather than restarting at the first key.
        if (key != null && i == 0) return null;
        return i < keys.size() ? ((KeyEntry) keys.get(i)).getKey() : null;
    }

    public synchronized boolean contains(String key)
    {
        return indexOf(key) >= 0;
    }

    public synchronized void add(String key)
    {
        // Null and keys already present are ignored, so each key appears at most once.
        if (key != null && !contains(key)) keys.add(new KeyEntry(key));
    }

    public synchronized void remove(String key)
    {
        int i = indexOf(key);
        if (i >= 0) keys.remove(i);
    }

    /** A copy of the keys (KeyEntry items). */
    public synchronized ArrayList getAll()
    {
        return new ArrayList(keys);
    }

    private int indexOf(String key)
    {
        // Only called from synchronized methods, which already hold the lock.
        for (int i = 0; i < keys.size(); i++)
            if (((KeyEntry) keys.get(i)).getKey().equals(key)) return i;
        return -1;
    }
}
