/*
 * Orders IVSSBasic.Node entries for MSSQLBackupManager.sortNode by type priority, then by name
 * ignoring case.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic;

import java.util.Comparator;

class SystemNodeComparator implements Comparator {

    /**
     * The manager argument is ignored, so the comparator holds no state.
     */
    SystemNodeComparator(MSSQLBackupManager manager)
    {
    }

	public int compare(IVSSBasic.Node node1, IVSSBasic.Node node2)
	{
        int p1 = MSSQLBackupManager.getExtTypePriority( node1.getType() );
        int p2 = MSSQLBackupManager.getExtTypePriority( node2.getType() );

        // A SQL_SYS_DATABASE_FOLDER_TYPE node (1) sorts ahead of DATABASE_TYPE nodes (2), which
        // sort by name; unknown types (3) come last.
        if ( p1 == p2 )
            return ( node1.getName().compareToIgnoreCase( node2.getName() ) );
        else if ( p1 < p2 )
            return -1;
        else
            return 1;
    }

    public int compare(Object obj1, Object obj2)
    {
        return compare((IVSSBasic.Node)obj1, (IVSSBasic.Node)obj2);
    }
}
