package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of a ShadowProtect image backup: the image files of its source folder. */
public class ShadowProtectUploadRequest extends FileUploadRequest
{
    private final long since;
    private final File folder;

    public ShadowProtectUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, AbstractDestination destination, boolean fullUpload, String workingDir, File sourceDir)
    {
        super(null, messages, backupSet, event, fullUpload, workingDir);
        this.since = -1L;
        this.folder =  sourceDir;
    }

    /** When the staged files were written from (-1: any time). */
    public final long getSince() { return since; }

    /** The folder the files are read from (null: the set's sources). */
    public final File getFolder() { return folder; }
}
