/*
 * Adds no behaviour to EventDrivenUploadRequest: the constructor forwards messages, set, event,
 * start time, full-upload flag, working folder and folder to the superclass, where all upload
 * logic lives.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of the file part of a Windows system backup (the folder the backup tool wrote). */
public class UploadRequestImpl extends EventDrivenUploadRequest
{
    public UploadRequestImpl(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, long startTime, boolean fullUpload, DestinationInfo target, String workingDir, File folder)
    {
        super(messages, backupSet, event, startTime, fullUpload, workingDir, folder);
    }
}
