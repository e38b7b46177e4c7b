/*
 * Reads the entry from disk through FileInfo; both constructors end in FileSystemObject(File).
 */
package com.ixdaria.ani.util;

import java.io.File;

/** A file as the native layer reports it; here read through java.io. */
public class NativeFile extends FileInfo
{
    public NativeFile(File f)
    {
        super(f);
    }

    public NativeFile(String path)
    {
        super(path);
    }
}
