/*
 * Marks a key node; it keeps only RegistryItem's path and type.
 */
package com.ixdaria.ani.util;

/** A registry key (root key or sub key) of a listing. */
public class RegistryKeyEntry extends RegistryItem
{
    public RegistryKeyEntry(String path, String type)
    {
        super(path, type);
    }
}
