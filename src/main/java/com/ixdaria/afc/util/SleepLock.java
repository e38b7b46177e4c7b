package com.ixdaria.afc.util;

/** The service's start/stop waiter: a {@link Sleeper}. */
public class SleepLock extends Sleeper
{
}
