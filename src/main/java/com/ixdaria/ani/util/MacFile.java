/*
 * Reads the path through FileSystemObject(File) and adds no platform-specific metadata.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** A file with its Mac metadata as the native helper reports it; here the plain entry. */
public class MacFile extends FileSystemObject
{
    public MacFile(String path)
    {
        super(new File(path));
    }
}
