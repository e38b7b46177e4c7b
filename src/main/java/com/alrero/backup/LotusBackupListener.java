package com.alrero.backup;

import com.ixdaria.afc.event.BackupListenerAdapter;
import com.ixdaria.afc.event.StatusEvent;

// Marks the running Lotus backup as cancelled when the backup ends early
final class LotusBackupListener extends BackupListenerAdapter {
    LotusBackupListener(LotusBackup backup) {
    }

    public void onStop(StatusEvent event) {
        // Sets the static flag, so any running LotusBackup sees the cancel.
        LotusBackup.cancelled = true;
    }

    public void onAbort() {
        LotusBackup.cancelled = true;
    }

    public void onFail(StatusEvent event) {
        LotusBackup.cancelled = true;
    }

    public void onInterrupt() {
        LotusBackup.cancelled = true;
    }
}
