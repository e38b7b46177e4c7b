/*
 * A typed view that adds nothing of its own to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Lotus Notes backup set.
 */
public class LotusNotesFileSystem extends TypedFileSystem
{
    public LotusNotesFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
