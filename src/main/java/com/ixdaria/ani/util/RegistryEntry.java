/*
 * Holds a registry value as a string next to RegistryItem's path and type; a null value stays
 * null.
 */
package com.ixdaria.ani.util;

/** A string value of a registry listing. */
public class RegistryEntry extends RegistryItem
{
    private final String value;

    public RegistryEntry(String path, String type, String value)
    {
        super(path, type);
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
