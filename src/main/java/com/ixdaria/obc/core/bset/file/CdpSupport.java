/*
 * Holds shared static values for continuous data protection: a thread group named "CDP", a boolean
 * read from a system property, and a comparator built by a static factory. Interface fields are
 * implicitly public static final, so each value is set once when the interface is initialized.
 */
package com.ixdaria.obc.core.bset.file;

import java.util.Comparator;

/**
 * The interface CdpSupport holds common values used for
 * continuous data protection.
 *
 */

public
interface
CdpSupport
{

    /** The ThreadGroup named "CDP". */
    static ThreadGroup threadGroup = new ThreadGroup
    (
        "CDP"
    );

    public static boolean debugEnabled2 = initDebugEnabled( );

    public static Comparator fileComparator = initFileComparator( );


    //~ Static methods -----------------------------------------------------------------------------

    static
    boolean
    initDebugEnabled
    (
    )
    {
        boolean b = "true".equalsIgnoreCase
        (
            System.getProperty
            (
                "com.ixdaria.obc.core.bset.file.cdp.CDPFileList.debug"
            )
        );

        // The result is true only when the property equals "true", ignoring case; an unset
        // property gives null, which equalsIgnoreCase treats as false.
        return "true".equalsIgnoreCase
        (
            System.getProperty
            (
                "com.ixdaria.obc.core.bset.file.cdp.debug"
            )
        );
    }

    static
    Comparator
    initFileComparator
    (
    )
    {
        LastModifiedComparator lmc =
          new LastModifiedComparator( );

        CdpFileComparator cdpfc =
          new CdpFileComparator( );

        return cdpfc;
    }

}
