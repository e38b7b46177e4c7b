package com.ixdaria.afc.util;

/** A {@link Sleeper}. */
public class ThreadSleeper extends Sleeper
{
}
