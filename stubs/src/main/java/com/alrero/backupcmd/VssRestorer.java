package com.alrero.backupcmd;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.io.File;

/**
 * Stand-in for the restore of a Microsoft SQL Server database through VSS (Volume Shadow Copy,
 * Windows native; the SQL Server writer loads the restored data and log files): neither exists on
 * this platform, so a database restore reports unavailable. Restored files stay where the file
 * restore put them.
 */
public class VssRestorer
{
    private final VSSDatabaseEvent event;

    /** set: the restore or backup set; location: its restore location or job; work: the staging folder or messages. */
    public VssRestorer(Object set, Object location, Object work, String restoreDir, VSSDatabaseEvent event)
    {
        this.event = event;
    }

    /** Applies the restored backup file onto the database files of parentPath. */
    public void restoreDatabase(String parentPath, String backupFile, File databaseFile)
    {
        throw new UnsupportedOperationException("[VssRestorer] SQL Server databases can only be restored through VSS on Windows: " + backupFile);
    }

    /** Restores the database of a staged download set. */
    public void restoreDatabase(DownloadFileSet item)
    {
        throw new UnsupportedOperationException("[VssRestorer] SQL Server databases can only be restored through VSS on Windows: " + item.getName());
    }
}
