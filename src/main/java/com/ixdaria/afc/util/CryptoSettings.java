/*
 * Holds one switch read once when the class loads.
 */
package com.ixdaria.afc.util;

/**
 * Whether data that fails to decrypt is tried again with the alternate (older) key of the set
 * (system property com.ixdaria.afc.util.CryptoSettings.retryWithAlternateKey, default true).
 */
public class CryptoSettings
{
    /**
     * Only "false", in any case, turns it off; an unset property leaves it true.
     */
    public static boolean retryWithAlternateKey = !"false".equalsIgnoreCase(
        System.getProperty("com.ixdaria.afc.util.CryptoSettings.retryWithAlternateKey"));

    private CryptoSettings()
    {
    }
}
