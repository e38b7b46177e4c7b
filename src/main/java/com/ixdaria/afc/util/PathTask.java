package com.ixdaria.afc.util;

/** A task working on one path. */
public interface PathTask extends Runnable
{
    /** The path the task works on. */
    String getPath();
}
