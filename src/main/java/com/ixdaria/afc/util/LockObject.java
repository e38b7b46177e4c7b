package com.ixdaria.afc.util;

/** An object used as a monitor lock that can also be waited on ({@link Sleeper}). */
public class LockObject extends Sleeper
{
}
