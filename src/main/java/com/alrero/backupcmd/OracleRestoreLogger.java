/*
 * Job logger whose lines carry a restore-thread prefix. moveRestoredFile moves logDir/name.restore
 * to logDir/name/Restore, so name job1 moves logs/job1.restore to logs/job1/Restore.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class OracleRestoreLogger extends JobLogger
{
    protected final String getLogPrefix()
    {
        return "[Thread-RestoreJobLogger] ";
    } // end sub

    public static void moveRestoredFile(String name, ProjectInfo projectInfo)
    {
        File logDir = projectInfo.getLogDir();
        File jobLogDir = new File(projectInfo.getLogDir(), name);
        File restoredFile = new File(logDir, name + ".restore");
        File target = new File(jobLogDir, "Restore");
        moveFile(restoredFile, target);
        return;
    } // end sub
} // end class OracleRestoreLogger
