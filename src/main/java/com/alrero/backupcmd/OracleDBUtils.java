package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.ArrayList;
import java.util.Collections;

public final class OracleDBUtils
{
    private static final ObcRes res = ProjectInfo.getResources();

    public static void logRunning(String var0)
    {
        String var1 = "[Oracle] RUNNING : " + var0;
        print(var1, false);
    } // end sub

    public static void logMessage(String var0)
    {
        print(var0, false);
    } // end sub

    /**
     * Output appears only while OracleBackupSet.debug is true.
     */
    private static void print(String var0, boolean var1)
    {
        if (OracleBackupSet.debug)
        {
            System.out.println(var0);
        } // end if

        return;
    } // end method print

    /**
     * The root entry (the path equal to OracleBackupSet.getName()) keeps its tag in the
     * file-permission field. Every other entry uses the ex-mail-id field. readValue applies the
     * same rule, so a stored value always reads back from the field it was written to.
     */
    public static void storeValue(BackupFile var0, String var1)
    {
        String var2 = var0.getFullPath();
        if (OracleBackupSet.getName().equals(var2))
        {
            var0.setFilePermission(var1);
        }
        else
        {
            var0.setExMailId(var1);
        } // end if else

        return;
    } // end method storeValue

    public static String readValue(BackupFile var0)
    {
        String var1 = var0.getFullPath();
        return OracleBackupSet.getName().equals(var1) ? var0.getFilePermission() : var0.getExMailId();
    } // end sub

    /**
     * Sorts the list in place. Non-string elements compare as equal.
     */
    public static void sortList(ArrayList var0)
    {
        Collections.sort(var0, new StringComparator());
    } // end sub

    static boolean isDebug()
    {
        return OracleBackupSet.debug;
    } // end sub

    static ObcRes getRes()
    {
        return res;
    } // end sub

    static boolean isRootPath(String var0)
    {
        return OracleBackupSet.getName().equals(var0);
    } // end method isRootPath
} // end class OracleDBUtils
