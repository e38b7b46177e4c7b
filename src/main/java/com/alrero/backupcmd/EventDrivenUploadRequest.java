/*
 * Narrows an upload request to one folder, the job's spool area: the sources become that single
 * folder, and selection keeps exactly it and what lies below it, whatever the set's own sources
 * and filters say.
 */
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
        this.spoolArea = spoolArea;
    }

    private final File spoolArea;

    /** The spool area is what the job sends. */
    public java.util.ArrayList getSources(java.util.ArrayList setSources)
    {
        java.util.ArrayList sources = new java.util.ArrayList(1);
        // The absolute path, so it matches the absolute paths the scan hands to isSelected.
        sources.add(spoolArea.getAbsolutePath());
        return sources;
    }

    /** Everything the job staged in its spool area is sent. */
    public boolean isSelected(BackupSetType backupSet, String path, boolean caseSensitive)
    {
        String top = spoolArea.getAbsolutePath();
        // The separator keeps a sibling out: with "/s/spool", "/s/spool/a" is kept but "/s/spool2"
        // is not. Case is always compared exactly, whatever caseSensitive says.
        return path.equals(top) || path.startsWith(top + File.separator);
    }
}
