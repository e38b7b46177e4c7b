/*
 * Holds platform checks that are computed once, when the class loads.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** The NAS system this runs on. */
public class Platform
{
    /** A QNAP NAS keeps its system configuration in /etc/config/uLinux.conf. */
    public static final boolean isQNAP = new File("/etc/config/uLinux.conf").isFile();

    /**
     * Private, so no instances exist; only the static flags are used.
     */
    private Platform()
    {
    }
}
