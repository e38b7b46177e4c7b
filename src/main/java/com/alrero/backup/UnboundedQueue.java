package com.alrero.backup;

import java.util.LinkedList;

/**
 * This class provides a first in first out queue without a size limit.
 */
public final class UnboundedQueue implements Queue {
    /**
     * This member contains the objects queued.
     */
    private LinkedList items = new LinkedList();

    /**
     * This method returns whether the queue is empty.
     */
    public final synchronized boolean isEmpty() {
        if (this.items.size() == 0)
            return true;

        return false;
    }

    /**
     * This method enqueues an object reference at the tail of the queue.
     */
    public final synchronized void enqueue(Object obj) {
        // This never blocks, so the InterruptedException that Queue.enqueue declares is never
        // thrown here.
        this.items.add(obj);
    }

    /**
     * This method removes and returns the head of the queue, or null if the queue is empty.
     */
    public final synchronized Object dequeue() {
        if (!this.isEmpty()) {
            // An empty queue returns null, which cannot be told apart from a queued null.
            return this.items.removeFirst();
        }

        return null;
    }

    /**
     * This method removes all queued objects.
     */
    public final synchronized void clear() {
        this.items.clear();
    }

    /**
     * This method returns the number of queued objects.
     * 
     * @return The number of elements in queue.
     */
    public final synchronized int size() {
        return this.items.size();
    }
}
