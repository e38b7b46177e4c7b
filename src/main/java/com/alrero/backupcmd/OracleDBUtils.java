/*
 * Static helpers for Oracle backups: logging that prints to standard output only while
 * OracleBackupSet.debug is set, a string sort, and a tag store on backup files. The root entry,
 * whose full path equals OracleBackupSet.getName(), keeps its tag in the file-permission field.
 * Every other entry keeps it in the ex-mail-id field, and readValue picks the field by the same
 * test.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.ArrayList;
import java.util.Collections;

public final class OracleDBUtils
{
    private static final ObcRes res = ProjectInfo.getResources();

    public static void logRunning(String command)
    {
        print("[Oracle] RUNNING : " + command, false);
    } // end sub

    public static void logMessage(String message)
    {
        print(message, false);
    } // end sub

    /**
     * The boolean argument is not consulted; output depends only on the debug flag.
     */
    private static void print(String message, boolean var1)
    {
        if (OracleBackupSet.debug)
        {
            System.out.println(message);
        } // end if

        return;
    } // end method print

    /**
     * storeValue and readValue must use the same path test, or a stored tag would be read back
     * from the wrong field.
     */
    public static void storeValue(BackupFile file, String value)
    {
        String path = file.getFullPath();
        if (OracleBackupSet.getName().equals(path))
        {
            file.setFilePermission(value);
        }
        else
        {
            file.setExMailId(value);
        } // end if else

        return;
    } // end method storeValue

    public static String readValue(BackupFile file)
    {
        return OracleBackupSet.getName().equals(file.getFullPath()) ? file.getFilePermission() : file.getExMailId();
    } // end sub

    /**
     * Sorts in place using StringComparator, under which any non-String item compares equal to
     * everything.
     */
    public static void sortList(ArrayList list)
    {
        Collections.sort(list, new StringComparator());
    } // end sub

    static boolean isDebug()
    {
        return OracleBackupSet.debug;
    } // end sub

    static ObcRes getRes()
    {
        return res;
    } // end sub

    static boolean isRootPath(String path)
    {
        return OracleBackupSet.getName().equals(path);
    } // end method isRootPath
} // end class OracleDBUtils
