/*
 * Runs a MySQL set's dump once per destination under the job's lock, then backs up the handler's
 * spool folder as the only source. createBackupWriter reduces the deselected sources to bare names
 * for MySqlDumpFilter. createUploader wraps the default uploader so that it selects every spooled
 * file and renames each one below "MySQL"; the set's own selection rules never apply to the dumps.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.MySqlBackupSet;
import com.alrero.backupcmd.MySqlDumpFilter;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The backup of a MySQL set to one destination: the set's handler dumps the databases into its
 * spool folder, and the dumps are backed up as "MySQL/<database>.sql" (type MYSQL_DB, named by
 * their database), the deselected databases skipped by MySqlDumpFilter.
 */
final class MySqlBackupManager extends CloudDestinationBackup
{
    private final MySqlBackupSet handler;

    MySqlBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws IOException
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        // A callback that is not a MySqlBackupSet is ignored, and a new handler is built from the
        // set instead.
        this.handler = callback instanceof MySqlBackupSet ? (MySqlBackupSet) callback : new MySqlBackupSet(backupSet);
        // the dumps replace each other, whatever the job was asked for
        this.backupType = "DATABASE";
    }

    /** Dumps the databases (one destination at a time) and backs up the spool folder. */
    protected ArrayList collectSources(BackupSetType backupSet)
    {
        // Destination runs that share this job object take turns dumping, so they never write the
        // spool folder at the same time.
        synchronized (this.job)
        {
            handler.execute();
        }
        ArrayList sources = new ArrayList(1);
        sources.add(handler.getSpoolDir().getAbsolutePath());
        return sources;
    }

    protected void createBackupWriter(boolean fullBackup)
    {
        ArrayList deselected = new ArrayList();
        for (Iterator it = backupSet.getDeselectedSources().iterator(); it.hasNext(); )
        {
            String path = String.valueOf(it.next()).replace('\\', '/');
            // Keeps only the last path part, with backslashes read as slashes: both "C:\db\shop"
            // and "db/shop" give "shop".
            deselected.add(path.substring(path.lastIndexOf('/') + 1));
        }
        fileBackup = new MySqlDumpFilter(core, backupSet, remoteFileListing, backupEvent, backupType, requestGenerator, workingDir, deselected);
    }

    protected UploadRequest createUploader()
    {
        final UploadRequest files = super.createUploader();
        final String spool = handler.getSpoolDir().getAbsolutePath();
        return new UploadRequest()
        {
            public boolean isSelected(BackupSetType set, String path, boolean caseSensitive)
            {
                return true;
            }

            public BackupFileLocal createBackupFile(NativeFile file, String path)
            {
                BackupFileLocal bfl = files.createBackupFile(file, path);
                // The path below the spool folder, with forward slashes: spool "/s" and path
                // "/s/shop.sql" give "/shop.sql", so the full path is "MySQL/shop.sql".
                String name = path.substring(spool.length()).replace(File.separatorChar, '/');
                bfl.setFullPath("MySQL" + name);
                if (name.endsWith(".sql"))
                {
                    bfl.setExtType("MYSQL_DB");
                    // Drops the leading slash and ".sql": "/shop.sql" shows as "shop". Files not
                    // ending in ".sql" keep their default type and name.
                    bfl.setDisplayName(name.substring(1, name.length() - 4));
                }
                return bfl;
            }
        };
    }
}
