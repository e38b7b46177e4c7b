/*
 * Orders RestoreFile entries for MSSQLBackupManager.sortDir: first by ext-type priority from
 * getExtTypePriority, then by display name ignoring case.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.RestoreFile;

import java.util.Comparator;

final class RestoreFileComparator implements Comparator
{
    public final int compare( RestoreFile file1, RestoreFile file2)
    {
        int p1 = MSSQLBackupManager.getExtTypePriority( file1.getExtType() );
        int p2 = MSSQLBackupManager.getExtTypePriority( file2.getExtType() );

        // For example, ROOT_TYPE (0) sorts before DATABASE_TYPE (2), and equal priorities fall
        // back to the name.
        if ( p1 == p2 )
            return ( file1.getDisplayName().compareToIgnoreCase( file2.getDisplayName() ) );
        else if ( p1 < p2 )
            return -1;
        else
            return 1;
    }

    public final int compare( Object obj1, Object obj2 )
    {
        // Raw Comparator entry point; non-RestoreFile arguments throw ClassCastException.
        return compare( (RestoreFile)obj1, (RestoreFile)obj2 );
    }
}
