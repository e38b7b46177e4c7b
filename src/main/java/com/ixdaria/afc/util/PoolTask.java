package com.ixdaria.afc.util;

/** A task of a {@link ThreadPool}. */
public interface PoolTask extends Task, Runnable
{
}
