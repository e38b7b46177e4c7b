/*
 * Keeps a stack of idle buffers for each exact length, guarded by the pool's lock so threads can
 * share one pool.
 */
package com.ixdaria.afc.io;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Reuses byte buffers of the same size; keeps at most a few idle buffers per size. */
public class BufferPool
{
    /**
     * A shared pool that keeps up to four idle buffers of each size.
     */
    public static final BufferPool DEFAULT = new BufferPool(4);

    private final int maxIdle;
    private final Map<Integer, ArrayDeque<byte[]>> idle = new HashMap<Integer, ArrayDeque<byte[]>>();

    public BufferPool(int maxIdle)
    {
        this.maxIdle = maxIdle;
    }

    /** A buffer of exactly the given size, reused when one is idle. */
    public synchronized byte[] acquire(int size)
    {
        ArrayDeque<byte[]> q = idle.get(size);
        byte[] b = q == null ? null : q.poll();
        // A reused buffer keeps its previous contents; only a new one is zero-filled. A negative
        // size makes new byte[] throw.
        return b != null ? b : new byte[size];
    }

    /** Gives the buffer back for reuse. */
    public synchronized void release(byte[] buffer)
    {
        if (buffer == null)
            return;
        ArrayDeque<byte[]> q = idle.get(buffer.length);
        if (q == null)
            idle.put(buffer.length, q = new ArrayDeque<byte[]>());
        // Beyond maxIdle the buffer is dropped for garbage collection, and a maxIdle of 0 or less
        // keeps none; push and poll both work at the head, so the buffer released last is handed
        // out first.
        if (q.size() < maxIdle)
            q.push(buffer);
    }
}
