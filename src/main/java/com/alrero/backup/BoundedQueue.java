package com.alrero.backup;

import com.ixdaria.afc.util.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * This class provides a first in first out queue that blocks enqueue while it holds
 * capacity objects or more. Enqueue and dequeue are logged to a file when the debug
 * property is set.
 */
public final class BoundedQueue implements Queue {
    /**
     * This member contains the objects queued.
     */
    private LinkedList items = new LinkedList();

    /**
     * The number of objects the queue holds before enqueue blocks.
     */
    private int capacity;

    private boolean closed = false;

    /**
     * A new append-mode stream is opened and closed for each logged call. The field keeps only the
     * most recent one.
     */
    private OutputStream debugStream;

    /**
     * This constructor creates a queue that holds at most the given number of objects before enqueue blocks.
     */
    public BoundedQueue(int size) {
        // With a capacity of zero or less the queue is always full, so enqueue waits until its own
        // object is dequeued.
        this.capacity = size;

        if (debugEnabled) {
            // remove the previous debug log
            try {
                // This is a relative path resolved against the working directory. The old log is
                // deleted and any failure is ignored.
                File debug = new File("com.ixdaria.afc.adt.Queue.debug");
                debug.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * This method returns whether the queue holds capacity objects or more.
     */
    private final synchronized boolean isFull() {
        if (this.items.size() >= this.capacity)
            return true;

        return false;
    }

    /**
     * This method returns whether the queue is empty.
     */
    public final synchronized boolean isEmpty() {
        if (this.items.size() == 0)
            return true;

        return false;
    }

    /**
     * This method enqueues an object reference, waiting without limit while the queue is full.
     */
    public final synchronized void enqueue(Object obj) throws InterruptedException {
        // The lock is held here too. wait in enqueueTimed releases it so dequeue can run.
        this.enqueueTimed(obj, -1);
    }

    /**
     * This method enqueues an object reference, waiting up to the given milliseconds while the
     * queue is full; -1 waits without limit.
     */
    private synchronized void enqueueTimed(Object obj, long waitTime) throws InterruptedException {
        if (debugEnabled) {
            try {
                Thread thread = Thread.currentThread();

                // The timestamp, thread name and thread hash are joined without separators.
                String header = DateTimeUtil.getTimestamp() + thread.getName() + thread.hashCode() + "[Queue.enqueue] ";

                this.debugStream = new FileOutputStream(new File("com.ixdaria.afc.adt.Queue.debug"), true);
                try {
                    this.debugStream.write(header.getBytes());
                    this.debugStream.write(obj.toString().getBytes());
                    this.debugStream.write(BackupOptions.LINE_SEPARATOR.getBytes());
                } finally {
                    this.debugStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        // When full, the object is added anyway and the caller waits until it sits within the
        // first capacity slots, so the list can briefly exceed capacity. With capacity 2 and two
        // items queued, the new one lands at index 2 and proceeds after one dequeue moves it to
        // index 1.
        if (this.isFull()) {
            if (waitTime == -1) {
                this.items.add(obj);

                while (this.items.lastIndexOf(obj) > this.capacity - 1)
                    this.wait();
            } else {
                this.items.add(obj);

                // This is the deadline. The loop waits only for the time left before it.
                long timeMin = System.currentTimeMillis() + waitTime; // deadline in milliseconds

                while (this.items.lastIndexOf(obj) > this.capacity - 1) {
                    long timeNow = timeMin - System.currentTimeMillis();
                    // On expiry the object is taken back out before the timeout is thrown.
                    if (timeNow <= 0) {
                        this.items.remove(obj);
                        throw new InterruptedException("Enqueue timeout!");
                    }
                    this.wait(timeNow);
                }
            }
        } else {
            this.items.add(obj);
        }

        // This wakes every waiting thread so each one rechecks its own position.
        this.notifyAll();
    }

    /**
     * This method removes and returns the head of the queue, or null if the queue is empty.
     */
    public final synchronized Object dequeue() {
        if (!this.isEmpty()) {
            Object obj = this.items.removeFirst();
            // Blocked enqueuers are woken after each removal because their positions have shifted.
            this.notifyAll();

            if (debugEnabled) {
                try {
                    Thread thread = Thread.currentThread();

                    String header = DateTimeUtil.getTimestamp() + thread.getName() + thread.hashCode() + "[Queue.dequeue] ";

                    this.debugStream = new FileOutputStream(new File("com.ixdaria.afc.adt.Queue.debug"), true);
                    try {
                        this.debugStream.write(header.getBytes());
                        this.debugStream.write(obj.toString().getBytes());
                        this.debugStream.write(BackupOptions.LINE_SEPARATOR.getBytes());
                    } finally {
                        this.debugStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }

            return obj;
        }

        return null;
    }

    /**
     * This method dequeues all queued objects.
     */
    public final synchronized void clear() {
        // Dequeuing one item at a time makes each removal notify waiters and be logged.
        while (false == this.isEmpty()) {
            this.dequeue();
        }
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
