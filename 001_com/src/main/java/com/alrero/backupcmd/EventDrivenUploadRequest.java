package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of a backup of files a job staged in its spool area since it started. */
public class EventDrivenUploadRequest extends FileUploadRequest
{
    public EventDrivenUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, long startTime, boolean fullUpload, String workingDir, File spoolArea)
    {
        super(null, messages, backupSet, event, fullUpload, workingDir);
    }
}
