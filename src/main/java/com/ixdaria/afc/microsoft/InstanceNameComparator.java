/*
 * Orders the instance entries (ArrayUtil) by name, descending, for the sort in
 * MSSQLBackupManager.loadSQLInstance; any null or non-ArrayUtil argument throws RuntimeException.
 */
package com.ixdaria.afc.microsoft;

import com.alrero.backupcmd.ArrayUtil;

import java.util.Comparator;

final class InstanceNameComparator implements Comparator
{
    // sorts instance names in descending order
    public final int compare(Object o1, Object o2) {
        MSSQLBackupManager.checkNull(o1, o2, "cmpFileNameDesc");

        if ( !(o1 instanceof ArrayUtil) )
            throw new RuntimeException("[cmpInstanceNameDesc] o1 is not an instance of File");

        if ( !(o2 instanceof ArrayUtil) )
            throw new RuntimeException("[cmpInstanceNameDesc] o2 is not an instance of File");

        ArrayUtil f1 = (ArrayUtil)o1;
        ArrayUtil f2 = (ArrayUtil)o2;

        String str1 = f1.getName();
        String str2 = f2.getName();

        MSSQLBackupManager.checkNull(str1, str2, "cmpInstanceNameDesc.getString");

        // Swapped operands give descending order, so "PC\SQL" sorts before "PC" and a prefix
        // lookup that takes the first match finds the longer name first.
        return str2.compareTo(str1);
    }
}
