/*
 * Static entry point that turns a block DB table into a filtered iterator of BackupFile rows.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.BlockDB;

import java.util.Iterator;

/**
 * Queries the BackupFile rows of an index table.
 */
public final class BackupFileQuery
{
    /**
     * Private, because the class is only used through its static method.
     */
    private BackupFileQuery()
    {
    }

    /**
     * The rows of one job group ("Current" or a retention group) that the filter accepts, in key
     * order. The tag and options of the XML index are not used by a block DB table.
     */
    public static Iterator query(BlockDB db, String inBackupJob, String xmlTag, BackupFileFilter filter, String options)
    {
        // Starts from the iterator over the whole table and hands on the group and filter.
        return new BackupFileIterator(db.iterator(), inBackupJob, filter);
    }
}
