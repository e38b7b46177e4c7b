/*
 * Wraps a BaseBackupFileSystem as the parent of a typed view and keeps it so getBase() can return
 * it.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;

/**
 * A view of a base tree for one kind of backup: it iterates the base's files.
 */
abstract class TypedFileSystem extends BackupFileSystem
{
    private final BaseBackupFileSystem base;

    protected TypedFileSystem(BaseBackupFileSystem base)
    {
        // The base is passed up as the parent, with both other arguments null.
        super(base, null, null);
        this.base = base;
    }

    public final BaseBackupFileSystem getBase()
    {
        return base;
    }
}
