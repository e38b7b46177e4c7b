package com.ixdaria.afc.bfs;

import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.QueuedTask;

/**
 * One request of a backup run on one file (new, update, delete, move, ...), run on the request
 * generator's pools.
 */
public interface FileTask extends Runnable, ManagedTask
{
    /** Whether the given queued task must wait for this one (it works on the same path or under it). */
    boolean shouldSkip(QueuedTask other);
}
