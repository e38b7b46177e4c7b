/*
 * Holds the raw bytes of a registry value next to the path and type kept by RegistryItem.
 */
package com.ixdaria.ani.util;

/** A binary value of a registry listing. */
public class BinaryRegistryEntry extends RegistryItem
{
    private final byte[] data;

    public BinaryRegistryEntry(String path, String type, byte[] data)
    {
        super(path, type);
        // A null array becomes an empty one, so getData never returns null; a given array is kept
        // as is, not copied.
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] getData()
    {
        return data;
    }
}
