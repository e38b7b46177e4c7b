package com.alrero.backup;

/**
 * This interface describes a First-In-First-Out queue of objects.
 */
public interface Queue {
    /**
     * This is read once when the interface is initialized, so changing the property needs a
     * restart.
     */
    public final static String debugProperty = System.getProperty("com.ixdaria.afc.adt.Queue.debug");

    /**
     * Only the value "true", in any case, enables debugging. A missing property counts as false.
     */
    public final static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty != null ? debugProperty : "false") ? true : false;

    public final static String infoProperty = System.getProperty("com.ixdaria.afc.adt.Queue.info");

    /**
     * initialize runs during interface initialization. The info flag it computes has no effect.
     */
    public final static boolean initialized = initialize();

    public static boolean initialize() {
        // The info flag is evaluated but not used
        boolean infoEnabled = "true".equalsIgnoreCase(infoProperty != null ? infoProperty : "false") ? true : false;

        if (false == debugEnabled)
            infoEnabled = infoEnabled;

        return true;
    }

    /**
     * This method enqueues an object reference at the tail of the queue.
     * 
     * @throws InterruptedException
     *             if interrupted while waiting.
     */
    public void enqueue(Object obj) throws InterruptedException;

    /**
     * This method removes and returns the head of the queue, or null if the queue is empty.
     */
    public Object dequeue();

    /**
     * This method returns whether the queue is empty.
     */
    public boolean isEmpty();

    /**
     * This method removes all queued objects.
     */
    public void clear();

    /**
     * This method returns the number of queued objects.
     * 
     * @return The number of elements in queue.
     */
    public int size();
}
