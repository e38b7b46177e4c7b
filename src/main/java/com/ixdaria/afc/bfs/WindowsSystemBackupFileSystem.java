/*
 * Gives Windows System Backup sets their own TypedFileSystem over a shared base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Windows System Backup backup set.
 */
public class WindowsSystemBackupFileSystem extends TypedFileSystem
{
    public WindowsSystemBackupFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
