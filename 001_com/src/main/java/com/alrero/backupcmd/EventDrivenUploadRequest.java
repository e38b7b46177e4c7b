package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of a backup of files a job staged in its spool area since it started. */
public class EventDrivenUploadRequest extends FileUploadRequest
{
    private final long since;
    private final File folder;

    public EventDrivenUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, long startTime, boolean fullUpload, String workingDir, File spoolArea)
    {
        super(null, messages, backupSet, event, fullUpload, workingDir);
        this.since = startTime;
        this.folder =  spoolArea;
    }

    /** When the staged files were written from (-1: any time). */
    public final long getSince() { return since; }

    /** The folder the files are read from (null: the set's sources). */
    public final File getFolder() { return folder; }
}
