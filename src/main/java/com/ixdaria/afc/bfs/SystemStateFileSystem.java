/*
 * Gives System State backup sets their own TypedFileSystem over a shared base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a System State backup set.
 */
public class SystemStateFileSystem extends TypedFileSystem
{
    public SystemStateFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
