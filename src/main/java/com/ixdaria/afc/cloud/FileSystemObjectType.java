/*
 * Classifies a listed entry as a directory, a file or unknown, with lookup by ordinal.
 */
package com.ixdaria.afc.cloud;

public enum FileSystemObjectType
{
    DIRECTORY
    , FILE
    , UNKNOWN
    ;

    /**
     * The index is the ordinal, so values outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public static FileSystemObjectType fromIndex(int index)
    {
        return FileSystemObjectType.values()[index];
    }

    public final boolean isDirectory()
    {
        if ((DIRECTORY == this))
            return true;

        return false;
    }

    public final boolean isFile()
    {
        if ((FILE == this))
            return true;

        return false;
    }
}
