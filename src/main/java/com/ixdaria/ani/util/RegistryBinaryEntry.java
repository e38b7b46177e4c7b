/*
 * Adds only a name; BinaryRegistryEntry's rule that null data becomes empty still applies.
 */
package com.ixdaria.ani.util;

/** {@link BinaryRegistryEntry} under the name the listing uses. */
public class RegistryBinaryEntry extends BinaryRegistryEntry
{
    public RegistryBinaryEntry(String path, String type, byte[] data)
    {
        super(path, type, data);
    }
}
