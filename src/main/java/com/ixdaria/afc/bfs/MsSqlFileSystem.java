/*
 * A typed view that adds nothing to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a MS SQL Server backup set.
 */
public class MsSqlFileSystem extends TypedFileSystem
{
    public MsSqlFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
