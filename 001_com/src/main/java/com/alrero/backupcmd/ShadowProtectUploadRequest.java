package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of a ShadowProtect image backup: the image files of its source folder. */
public class ShadowProtectUploadRequest extends FileUploadRequest
{
    public ShadowProtectUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, AbstractDestination destination, boolean fullUpload, String workingDir, File sourceDir)
    {
        super(null, messages, backupSet, event, fullUpload, workingDir);
    }
}
