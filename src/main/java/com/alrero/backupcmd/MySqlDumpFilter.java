/*
 * Change filter, always active, that skips a backup file when its full path equals MySQL, then the
 * separator found in that path, then one of the given names, then .sql. With name shop and
 * separator / it skips exactly MySQL/shop.sql.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.ArrayList;
import java.util.Iterator;

public final class MySqlDumpFilter extends BackupSetChangeFile
{
    /**
     * Names without extension. Each is cast to String, and the list must be non-null because
     * shouldSkip iterates it on every call.
     */
    private ArrayList fileNames;

    public MySqlDumpFilter(ProjectInfo projectInfo, BackupSetType backupSetType, RemoteBDB bdb, BackupSetEvent parent, String backupMode, RequestGenerator requestGenerator, String ownerId, ArrayList fileNames)
    {
        super(projectInfo, backupSetType, bdb, parent, backupMode, requestGenerator, ownerId);
        this.fileNames = fileNames;
    }

    protected final boolean isActive()
    {
        return true;
    } // end method isActive

    public final boolean shouldSkip(BackupFile backupFile)
    {
        String path = backupFile.getFullPath();
        // The separator is taken from the file's own path, so the built name follows whatever
        // style that path uses.
        char separator = NameDecoder.getSeparatorChar(path);
        Iterator names = this.fileNames.iterator();

        while (names.hasNext())
        {
            String name = (String) names.next();
            StringBuffer buffer = new StringBuffer(128);
            buffer.append("MySQL");
            buffer.append(separator);
            buffer.append(name);
            buffer.append(".sql");
            String dumpPath = buffer.toString();
            // Matching is exact and case-sensitive, and an empty name list skips nothing.
            if (dumpPath.equals(path))
            {
                return true;
            } // end if
        } // end while

        return false;
    } // end method shouldSkip
} // end class MySqlDumpFilter
