package com.ixdaria.afc.util;

/** A task that can be interrupted while it runs. */
public interface InterruptibleTask extends Runnable
{
}
