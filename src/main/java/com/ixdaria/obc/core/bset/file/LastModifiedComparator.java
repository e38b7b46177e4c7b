/*
 * Orders File objects by last-modified time, oldest first, with null placed before any file.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.File;
import java.util.Comparator;

/**
 * <BR> LastModifiedComparator.java. <BR> A comparator ordering files by last modified time.
 *
 */

final
class
LastModifiedComparator
implements
Comparator
{
    //~ Methods ------------------------------------------------------------------------------------

    public final
    int
    compare
    (
        Object o0,
        Object o1
    )
    {
        if ( o0 == null )
        {
            return ( o1 == null ) ? 0 : -1;
        }
        else
        {
            if ( o1 == null )
            {
                return 1;
            }
            else
            {
                File f0, f1;
                long l0, l1;

                // A non-File argument throws ClassCastException here.
                f0 = ( File ) o0 ;
                f1 = ( File ) o1 ;

                // File.lastModified returns 0 for a missing file or on an I/O error, so such files
                // sort as the oldest.
                l0 = f0.lastModified( );
                l1 = f1.lastModified( );

                // The timestamps are compared directly, because casting the long difference to int
                // could overflow and flip the sign.
                if ( l0 > l1 )
                {
                    return 1;
                }
                else if ( l0 == l1 )
                {
                    return 0;
                }
                else
                {
                    return -1;
                }
            }
        }
    }
}
