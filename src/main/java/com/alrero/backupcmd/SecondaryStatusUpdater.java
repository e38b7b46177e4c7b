/*
 * Status updater whose IPC files live in the ipc folder of the installation home, resolved from
 * the project's canonical home, so every user's process looks in the same place.
 * buildStatusMessage only checks whether the IPC content is present and does not otherwise read
 * its text.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

/**
 * The IPC status of a job that is unique on the computer (one at a time for all users, e.g. a
 * VSS or system backup): kept in the installation's ipc folder, each kind in its own status file.
 */
public class SecondaryStatusUpdater extends StatusUpdater
{
    public SecondaryStatusUpdater(String name, ProjectInfo projectInfo, String runningStatus, BackupSetEvent event)
    {
        super(name, new File(ProjectInfo.resolveFolder(projectInfo.getCanonicalHome()), "ipc"), runningStatus, event);
    }

    /**
     * The message telling that another user's job of this kind runs (the status message with the
     * user), "" when nothing runs.
     */
    public static String buildStatusMessage(String ipcContent, String user, String statusKey)
    {
        // Null or empty content means no such job runs; otherwise the statusKey message is filled
        // in with the user.
        if (ipcContent == null || ipcContent.length() == 0)
        {
            return "";
        }
        return ObcRes.INSTANCE.getMessage(statusKey, user);
    }
}
