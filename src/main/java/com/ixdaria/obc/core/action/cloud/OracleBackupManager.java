/*
 * Runs RMAN for one destination under the job's lock, into a spool folder below the core's temp
 * folder named by the set's id, then backs that folder up. After the copy, the OracleBackupSession
 * is loaded from the handler and marked complete. The wrapped uploader then asks the session to
 * tag each entry: with the root tag where it applies, otherwise with a child tag whose type comes
 * from the file's extension.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.OracleBackupFileFilter;
import com.alrero.backupcmd.OracleBackupSession;
import com.alrero.backupcmd.OracleBackupSet;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The backup of an Oracle set to one destination: RMAN copies the datafiles and control file
 * (DATABASE, the default) or the archived logs (LOG) into the set's spool folder, which is
 * backed up under "Oracle Database Server", each entry tagged with the database (the root) or its
 * part (OracleBackupSession); OracleBackupFileFilter compares it with the last backup.
 */
final class OracleBackupManager extends CloudDestinationBackup
{
    private final OracleBackupSet handler;
    /**
     * One session per manager; collectSources fills it before the uploader reads it.
     */
    private final OracleBackupSession session = new OracleBackupSession();

    OracleBackupManager(BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws IOException
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        this.handler = OracleBackupSet.fromProfile(backupSet);
        // The type follows sourceName, not jobType: "LOG" gives LOG, and anything else, null
        // included, gives DATABASE.
        this.backupType = "LOG".equals(this.sourceName) ? "LOG" : "DATABASE";
    }

    private File getSpoolDir()
    {
        // Rebuilt on every call; the same set id always gives the same folder, <temp>/<id>/Oracle.
        return new File(new File(core.getTempDir(), backupSet.getId()), "Oracle");
    }

    /** Copies the database (one destination at a time) and backs up the copies. */
    protected ArrayList collectSources(BackupSetType backupSet)
    {
        // Destination runs that share this job object take turns copying into the same spool
        // folder.
        synchronized (this.job)
        {
            handler.setBackup(getSpoolDir(), backupType);
            handler.execute();
        }
        session.loadFrom(handler);
        // Initialized with three empty lists, then marked complete before any upload tags entries.
        session.initialize(handler, new ArrayList(), new ArrayList(), new ArrayList());
        session.markComplete();
        ArrayList sources = new ArrayList(1);
        sources.add(getSpoolDir().getAbsolutePath());
        return sources;
    }

    protected void createBackupWriter(boolean fullBackup)
    {
        OracleBackupFileFilter filter = new OracleBackupFileFilter(core, backupSet, remoteFileListing, backupEvent, backupType, fullBackup,
            requestGenerator, workingDir);
        // The mode is set again after construction, to the same type the filter was built with.
        filter.setBackupMode(backupType);
        fileBackup = filter;
    }

    protected UploadRequest createUploader()
    {
        final UploadRequest files = super.createUploader();
        final String spool = getSpoolDir().getAbsolutePath();
        return new UploadRequest()
        {
            public boolean isSelected(BackupSetType set, String path, boolean caseSensitive)
            {
                return true;
            }

            public BackupFileLocal createBackupFile(NativeFile file, String path)
            {
                BackupFileLocal bfl = files.createBackupFile(file, path);
                String name = path.substring(spool.length()).replace(File.separatorChar, '/');
                bfl.setFullPath(OracleBackupSet.getName() + name);
                // The root tag is tried first. Only when it is not written and the entry is a file
                // does the entry get a child tag, so folders get none.
                if (!session.writeRootTag(bfl) && bfl.isFile())
                {
                    // The extension decides the type: "users01.dbf" is datafile, "control.ctl" is
                    // controlfile, and anything else is archivelog.
                    String type = name.endsWith(".dbf") ? "datafile" : name.endsWith(".ctl") ? "controlfile" : "archivelog";
                    String fileName = name.substring(name.lastIndexOf('/') + 1);
                    // The part name is the file name without its last extension, so "users01.dbf"
                    // gives "users01". A file name with no dot throws
                    // StringIndexOutOfBoundsException.
                    session.writeChildTag(bfl, fileName, type, fileName.substring(0, fileName.lastIndexOf('.')), null, null);
                }
                return bfl;
            }
        };
    }
}
