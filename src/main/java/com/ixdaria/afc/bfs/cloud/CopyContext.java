/*
 * A counter that a copy run bumps once for each row it writes; it is not synchronized.
 */
package com.ixdaria.afc.bfs.cloud;

/** Carries the state of one copy of index entries (how many rows it wrote). */
public class CopyContext
{
    private int copied;

    public final void addCopied()
    {
        copied++;
    }

    public final int getCopied()
    {
        return copied;
    }
}
