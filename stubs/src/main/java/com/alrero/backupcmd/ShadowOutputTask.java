/*
 * Stand-in for the ShadowProtect image backup task, which drives the Windows ShadowProtect command line tool that
 * cannot be had here: creating it reports ShadowProtect as not available on this platform.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;

public final class ShadowOutputTask
{
    public ShadowOutputTask(BackupSetType backupSet, String type, String srcDrive, File backupTempDir, File imageFile,
                            BackupSetEvent backupEvent, ShadowCopy shadowCopy, int retStatus)
    {
        throw unavailable();
    }

    private static IllegalStateException unavailable()
    {
        return new IllegalStateException("[ShadowOutputTask] ShadowProtect is not available on this platform.");
    }

    public void prepare()
    {
        throw unavailable();
    }

    public void configure()
    {
        throw unavailable();
    }

    public String[] getCommand()
    {
        throw unavailable();
    }
}
