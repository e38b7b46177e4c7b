package com.ixdaria.afc.util;

/** A task waiting in a work queue; other queued tasks decide whether to skip against it. */
public interface QueuedTask
{
}
