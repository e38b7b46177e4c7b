package com.ixdaria.afc.util;

/** An {@link Interruptible} under the name these callers use. */
public interface InterruptibleRunnable extends Interruptible, Runnable
{
}
