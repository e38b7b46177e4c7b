/*
 * Reads the entry through FileSystemObject(File), which records the link type and target.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** Link type and target of a symbolic link. */
public class FileLinkInfo extends FileSystemObject
{
    public FileLinkInfo(File f)
    {
        super(f);
    }
}
