/*
 * Base of the registry listing entries: it stores a final path and type and derives the display
 * name from the path.
 */
package com.ixdaria.ani.util;

/** One node of a registry listing: its full path ("HKEY_...\\key\\name") and type ("HKEY", "SUB_KEY", "VALUE"). */
public class RegistryItem
{
    protected final String path;
    protected final String type;

    public RegistryItem(String path, String type)
    {
        this.path = path;
        this.type = type;
    }

    public String getPath()
    {
        return path;
    }

    public String getType()
    {
        return type;
    }

    /** The last part of the path. */
    public String getName()
    {
        // A\\B\\C gives C after the last backslash. A path without a backslash comes back whole,
        // and a null path stays null.
        int i = path == null ? -1 : path.lastIndexOf('\\');
        return i < 0 ? path : path.substring(i + 1);
    }

    @Override
    public String toString()
    {
        return path;
    }
}
