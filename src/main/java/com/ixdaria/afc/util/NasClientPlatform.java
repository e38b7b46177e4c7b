/*
 * Reports the name "NAS client". PlatformFactory picks this class when the nasClient system
 * property is "true" and the system is not QNAP.
 */
package com.ixdaria.afc.util;

/** A NAS client installation (set with the system property com.ixdaria.afc.util.Platform.nasClient=true). */
public class NasClientPlatform extends Platform
{
    public String getName()
    {
        return "NAS client";
    }
}
