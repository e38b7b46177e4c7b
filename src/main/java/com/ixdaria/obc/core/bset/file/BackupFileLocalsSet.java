package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.IBackupFileSet;
import com.ixdaria.afc.db.bdb.IBptree.AbstractValueSet;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * <BR> BackupFileLocalsSet.java. <BR> A set of profile.BackupFileLocal objects.
 *
 */
public
class
BackupFileLocalsSet
extends
AbstractValueSet
implements
IBackupFileSet
{
    /**
     * BackupFileLocalsSet() <BR> Creates an empty BackupFileLocalsSet.
     */
    public
    BackupFileLocalsSet( )
    {
    }

    /**
     * BackupFileLocalsSet(BackupFileLocalsSet) <BR> Creates a BackupFileLocalsSet which is
     * a copy of that given here.
     */
    public
    BackupFileLocalsSet
    (
        BackupFileLocalsSet bfs
    )
    {
        super
        (
            bfs
        );
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * newIValue() <BR> Returns a new, never-used BackupFileLocal.
     */
    public
    IValue
    newIValue( )
    {
        // Factory for set elements: each call returns a fresh, empty BackupFileLocal.
        return new BackupFileLocal
        (
        );
    }

    /**
     * copy() <BR> Returns a copy of this BackupFileLocalsSet.
     */
    public
    Object
    copy( )
    {
        // Uses the copy constructor, so the copy is also a BackupFileLocalsSet.
        return
          new BackupFileLocalsSet
        (
            this
        );
    }
}
