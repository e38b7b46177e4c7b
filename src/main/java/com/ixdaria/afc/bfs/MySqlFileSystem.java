/*
 * A typed view that adds nothing to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a MySQL backup set.
 */
public class MySqlFileSystem extends TypedFileSystem
{
    public MySqlFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
