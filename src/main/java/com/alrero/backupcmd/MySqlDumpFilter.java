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

/**
 * Change filter that skips the dump files belonging to the names in the given list.
 */
public final class MySqlDumpFilter extends BackupSetChangeFile
{
    private ArrayList fileNames;

    public MySqlDumpFilter(ProjectInfo var1, BackupSetType var2, RemoteBDB var3, BackupSetEvent var4, String var5, RequestGenerator var6, String var7, ArrayList var8)
    {
        super(var1, var2, var3, var4, var5, var6, var7);
        this.fileNames = var8;
    }

    /**
     * Always active, so shouldSkip is consulted for every file.
     */
    protected final boolean isActive()
    {
        return true;
    } // end method isActive

    /**
     * Skips a file only when its full path equals "MySQL", the separator, a listed name and
     * ".sql". For example, name "shop" with separator '/' gives "MySQL/shop.sql". The match is
     * exact and case-sensitive. An empty list skips nothing.
     */
    public final boolean shouldSkip(BackupFile var1)
    {
        String var2 = var1.getFullPath();
        // The separator comes from the path being tested, so the built name uses the same
        // separator style as the path.
        char var3 = NameDecoder.getSeparatorChar(var2);
        Iterator var4 = this.fileNames.iterator();

        while (var4.hasNext())
        {
            String var5 = (String) var4.next();
            StringBuffer var6 = new StringBuffer(128);
            var6.append("MySQL");
            var6.append(var3);
            var6.append(var5);
            var6.append(".sql");
            String var7 = var6.toString();
            if (var7.equals(var2))
            {
                return true;
            } // end if
        } // end while

        return false;
    } // end method shouldSkip
} // end class MySqlDumpFilter
