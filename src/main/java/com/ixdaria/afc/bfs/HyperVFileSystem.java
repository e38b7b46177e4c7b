/*
 * A typed view that adds nothing to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Hyper-V backup set.
 */
public class HyperVFileSystem extends TypedFileSystem
{
    public HyperVFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
