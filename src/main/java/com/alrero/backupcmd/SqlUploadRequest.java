/*
 * Extends the file upload request with a map of the files of each selected database, which a
 * caller sets after construction and reads back through getFileMap.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;


/** The upload request of a database backup: the files of the selected databases. */
public class SqlUploadRequest extends FileUploadRequest
{
    public SqlUploadRequest(ObcRes messages, BackupSetType backupSet, BackupSetEvent event, AbstractDestination destination, boolean fullUpload, String workingDir)
    {
        super(null, messages, backupSet, event, fullUpload, workingDir);
    }

    /**
     * Null until setFileMap is called; the getter hands out the same map object, so changes made
     * through it are seen here.
     */
    private java.util.HashMap fileMap;

    /** The files of each selected database (component path to its file records). */
    public final void setFileMap(java.util.HashMap fileMap) { this.fileMap = fileMap; }

    public final java.util.HashMap getFileMap() { return fileMap; }
}
