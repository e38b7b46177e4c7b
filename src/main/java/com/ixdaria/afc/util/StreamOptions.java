/*
 * Reads the flag once, when the class loads. It is true only when the property equals "true",
 * ignoring case, and it stays public and mutable afterwards.
 */
package com.ixdaria.afc.util;

/** Whether file sets are read through plain file streams (system property com.ixdaria.afc.util.StreamOptions.enabled). */
public class StreamOptions
{
    public static boolean enabled = Boolean.getBoolean("com.ixdaria.afc.util.StreamOptions.enabled");

    private StreamOptions()
    {
    }
}
