package com.ixdaria.afc.util;

/** A {@link QueuedTask} under the name these callers use. */
public interface FileNode extends QueuedTask
{
}
