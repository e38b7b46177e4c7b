/*
 * Holds the strings of a multi-string registry value.
 */
package com.ixdaria.ani.util;

/** A multi-string value of a registry listing. */
public class RegistryMultiStringEntry extends RegistryItem
{
    private final String[] values;

    public RegistryMultiStringEntry(String path, String type, String[] values)
    {
        super(path, type);
        // Null becomes an empty array; a given array is kept, not copied, so changes the caller
        // makes to it show through.
        this.values = values == null ? new String[0] : values;
    }

    public String[] getValues()
    {
        return values;
    }
}
