/*
 * A typed view that adds nothing of its own to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Lotus Domino backup set.
 */
public class LotusDominoFileSystem extends TypedFileSystem
{
    public LotusDominoFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
