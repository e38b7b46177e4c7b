/*
 * Lazily builds one shared Platform. A QNAP system comes first, then the nasClient system
 * property, and otherwise the generic Platform.
 */
package com.ixdaria.afc.util;

/** Picks the {@link Platform} of this system once. */
public class PlatformFactory
{
    private static Platform platform;

    private PlatformFactory()
    {
    }

    /**
     * The method is synchronized so that concurrent first calls build only one instance. Later
     * calls return that instance and never read the property again.
     */
    public static synchronized Platform getPlatform()
    {
        if (platform == null)
        {
            if (com.ixdaria.ani.util.Platform.isQNAP)
                platform = new QnapPlatform();
            else if (Boolean.getBoolean("com.ixdaria.afc.util.Platform.nasClient"))
                platform = new NasClientPlatform();
            else
                platform = new Platform();
        }
        return platform;
    }
}
