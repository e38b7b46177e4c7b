package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.IBptree;

/**
 * A set of backup file rows kept under one key of an index table.
 */
public interface IBackupFileSet
{
    /** A new, empty row of the set's element type. */
    IBptree.IValue newIValue();

    /** A copy of the set. */
    Object copy();
}
