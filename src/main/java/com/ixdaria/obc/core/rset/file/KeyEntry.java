/*
 * Holds one encryption key string, which getKey returns unchanged.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * One encryption key of a restore's key store.
 */
public class KeyEntry
{
    private final String key;

    public KeyEntry(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
