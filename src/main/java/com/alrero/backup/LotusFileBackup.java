/*
 * Configures FileBackup for Lotus sets so that no path is excluded and file comparison is skipped.
 * The constructor passes true to the base regardless of its enabled argument.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupSet;

public final class LotusFileBackup extends FileBackup {
    public LotusFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String dir, boolean enabled, FileBackupCallback callback, String label) {
        super(info, bset, settings, event, dir, true, callback, label);
    }

    protected final boolean skipCompare() {
        return true;
    }

    public final boolean isExcluded(String path) {
        return false;
    }
}
