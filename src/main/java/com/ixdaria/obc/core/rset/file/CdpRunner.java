/*
 * Runs a RestoreFileSet's post-restore work as soon as execute is called; everything else comes
 * from the RestoreFileSet constructor.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.db.bdb.BlockDB;

import java.io.File;

/**
 * Restores one file set at once in the calling step (a file another restore needs first, e.g. the
 * database file a SQL Server log is applied to).
 */
public class CdpRunner extends RestoreFileSet
{
    public CdpRunner(RestoreContext context, DownloadFileSet fileSet, File localFile, String backupJobName, BlockDB indexDb, BlockDB tempDb)
    {
        super(context, fileSet, localFile, backupJobName, indexDb, tempDb);
    }

    public void execute() throws Exception
    {
        // Calls postRestore directly, so any exception it throws reaches the caller of execute
        // unchanged.
        postRestore();
    }
}
