/*
 * Upload request that keeps the base selection but excludes the job's working folder and
 * everything under it.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/** The upload request of a ShadowProtect image backup: the image files of its source folder (the spool), not the job's working folder in it. */
public class ShadowProtectUploadRequest extends EventDrivenUploadRequest
{
    private final String workingDir;

    public ShadowProtectUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, AbstractDestination destination, boolean fullUpload, String workingDir, File sourceDir)
    {
        super(messages, backupSet, event, 0L, fullUpload, workingDir, sourceDir);
        // Made absolute once, so isSelected can compare plain strings.
        this.workingDir = new File(workingDir).getAbsolutePath();
    }

    public boolean isSelected(BackupSetType backupSet, String path, boolean caseSensitive)
    {
        // The added separator stops sibling names from matching: with working folder
        // C:\spool\work, C:\spool\work\a.tmp is excluded but C:\spool\work2\x is not. A path must
        // be in the same absolute form to match.
        return super.isSelected(backupSet, path, caseSensitive) && !path.equals(workingDir) && !path.startsWith(workingDir + File.separator);
    }
}
