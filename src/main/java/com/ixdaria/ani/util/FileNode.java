/*
 * Both constructors read the entry from disk through the NativeFile and FileInfo chain.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** A file system entry handed to the backup request builders. */
public class FileNode extends NativeFile
{
    public FileNode(File f)
    {
        super(f);
    }

    public FileNode(String path)
    {
        super(path);
    }
}
