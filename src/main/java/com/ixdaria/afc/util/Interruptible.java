package com.ixdaria.afc.util;

/** A job that can be interrupted while it runs. */
public interface Interruptible
{
}
