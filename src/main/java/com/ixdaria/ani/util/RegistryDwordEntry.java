/*
 * Holds a DWORD registry value as a long, so unsigned 32-bit values above Integer.MAX_VALUE fit
 * without going negative.
 */
package com.ixdaria.ani.util;

/** A DWORD value of a registry listing. */
public class RegistryDwordEntry extends RegistryItem
{
    private final long value;

    public RegistryDwordEntry(String path, String type, long value)
    {
        super(path, type);
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
}
