/*
 * A typed view that adds nothing to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Oracle backup set.
 */
public class OracleFileSystem extends TypedFileSystem
{
    public OracleFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
