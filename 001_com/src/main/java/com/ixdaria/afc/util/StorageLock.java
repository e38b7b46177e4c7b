package com.ixdaria.afc.util;

import java.util.concurrent.locks.ReentrantLock;

/** Serialises the jobs that write to one storage. */
public class StorageLock extends ReentrantLock
{
}
