package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class OracleRestoreLogger extends JobLogger
{
    /**
     * Prefix that marks the lines this logger writes.
     */
    protected final String getLogPrefix()
    {
        return "[Thread-RestoreJobLogger] ";
    } // end sub

    /**
     * Moves logDir/<name>.restore to logDir/<name>/Restore. For example, "job1" moves
     * "job1.restore" into "job1/Restore".
     */
    public static void moveRestoredFile(String var0, ProjectInfo var1)
    {
        File var2 = var1.getLogDir();
        File var3 = new File(var1.getLogDir(), var0);
        File var4 = new File(var2, var0 + ".restore");
        File var5 = new File(var3, "Restore");
        moveFile(var4, var5);
        return;
    } // end sub
} // end class OracleRestoreLogger
