/*
 * Names the two ends of a path's kept versions that a lookup can ask for.
 */
package com.ixdaria.afc.bfs.cloud;

/** Which version of a path a lookup wants: the oldest kept or the newest. */
public enum VersionPosition
{
    FIRST, LAST
}
