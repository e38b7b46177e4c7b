package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;

import java.util.ArrayList;

/**
 * Stand-in for the Windows Volume Shadow Copy snapshot of the source volumes (VSS native). Not
 * available on this platform: isSupported is false, creating a snapshot fails with ShadowExpt, no
 * snapshot ever exists and paths are read from the live volume.
 */
public class ShadowCopy
{
    public static boolean isSupported = false;

    private final BackupSetEvent event;

    public ShadowCopy(BackupSetEvent event)
    {
        this.event = event;
    }

    public void getVolumeShadowName(ArrayList volumes, boolean debug, BackupSetEvent event) throws ShadowExpt
    {
        throw new ShadowExpt("Volume shadow copy is not available on this platform");
    }

    public void getVolumeShadowName(ArrayList volumes, boolean debug, boolean writers, BackupSetEvent event) throws ShadowExpt
    {
        getVolumeShadowName(volumes, debug, event);
    }

    /** The message shown for a snapshot error. */
    public String Case_Error(String message)
    {
        return message;
    }

    public boolean IsSnapShotCreated()
    {
        return false;
    }

    public boolean isSnapShotExist(BackupSetEvent event)
    {
        return false;
    }

    /** With no snapshot a path is read where it is. */
    public String VolumeToShadowPath(String path)
    {
        return path;
    }

    public void SetBackupfinish(BackupSetEvent event, boolean success)
    {
    }
}
