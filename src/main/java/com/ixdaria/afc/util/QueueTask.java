package com.ixdaria.afc.util;

/** A task of a work queue. */
public interface QueueTask extends Task, Runnable
{
}
