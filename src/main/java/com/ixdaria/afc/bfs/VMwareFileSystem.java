/*
 * Gives VMware backup sets their own TypedFileSystem over a shared base.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a VMware backup set.
 */
public class VMwareFileSystem extends TypedFileSystem
{
    public VMwareFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
