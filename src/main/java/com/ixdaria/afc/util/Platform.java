/*
 * Names the system by the os.name property, or by an empty string when that property is unset.
 * Subclasses override getName with a fixed name.
 */
package com.ixdaria.afc.util;

/** The kind of system the web console runs on (see {@link PlatformFactory}). */
public class Platform
{
    public String getName()
    {
        return System.getProperty("os.name", "");
    }
}
