package com.ixdaria.afc.util;

/** A task working on one path. */
public interface PathTask
{
    /** The path the task works on. */
    String getPath();
}
