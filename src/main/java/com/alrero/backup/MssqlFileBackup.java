/*
 * Tunes FileBackup for SQL Server sets: change detection is switched off whenever skipCompare is
 * true, and shouldBackup chooses files by kind.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class MssqlFileBackup extends FileBackup {
    public MssqlFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String dir, FileBackupCallback callback, String label) {
        super(info, bset, settings, event, dir, true, callback, label);
    }

    /**
     * Returning false reports the pair as unchanged without running the inherited comparison.
     */
    protected final boolean isChanged(BackupFileLocal file, BackupFileLocal other) {
        if (this.skipCompare()) {
            return false;
        } else {
            return super.isChanged(file, other);
        }
    }

    /**
     * Files of the manager's extension type are always taken. Files whose extension is a backup
     * type are taken unless it is a full-backup type. Anything else is taken only if its full path
     * contains DIFFERENTIAL_.
     */
    public final boolean shouldBackup(BackupFileLocal file) {
        if (MSSQLBackupManager.EXT_TYPE.equals(file.getExtType())) {
            return true;
        } else if (NotesFileType.isBackupType(PathUtil.getExtension(file.getName()))) {
            return !NotesFileType.isFullBackupType(PathUtil.getExtension(file.getName()));
        } else {
            return file.getFullPath().indexOf("DIFFERENTIAL_") >= 0;
        }
    }
}
