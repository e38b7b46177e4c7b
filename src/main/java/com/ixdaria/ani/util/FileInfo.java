/*
 * Builds a FileSystemObject either by reading a path on disk or from values the caller already
 * holds.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** A {@link FileSystemObject} read from the local file system. */
public class FileInfo extends FileSystemObject
{
    public FileInfo(File f)
    {
        super(f);
    }

    public FileInfo(String path)
    {
        super(new File(path));
    }

    /**
     * Stores the values as given without touching the disk; a null efsConfig becomes an empty
     * string.
     */
    public FileInfo(String path, boolean dir, boolean file, long size, long lastModified, byte linkType, long actualSize,
        String efsConfig)
    {
        super(path, dir, file, size, lastModified, linkType, actualSize, efsConfig);
    }
}
