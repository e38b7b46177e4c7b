/*
 * Bounded FileQueue built on ArrayBlockingQueue; a capacity below one throws
 * IllegalArgumentException at construction.
 */
package com.alrero.backupcmd;

import java.util.concurrent.ArrayBlockingQueue;

/** A file queue holding at most the given number of entries; a full queue makes the scan wait. */
public class DefaultFileQueue extends ArrayBlockingQueue implements FileQueue
{
    public DefaultFileQueue(int capacity)
    {
        super(capacity);
    }
}
