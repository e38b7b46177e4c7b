/*
 * Instance methods over the static file helpers, extended by FileOperations and IOContext so
 * callers reach local files through an object. Reads are buffered, and writes create missing
 * folders and may throw DiskFullException.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** How a storage manager reaches its local files. */
public class IOHandler
{
    public InputStream openInputStream(File f) throws IOException
    {
        return FileStreams.openInput(f, true);
    }

    public OutputStream openOutputStream(File f, boolean append) throws IOException
    {
        return FileStreams.openOutput(f, append);
    }

    public boolean delete(File f)
    {
        return com.ixdaria.afc.util.FileUtil.delete(f);
    }

    public boolean exists(File f)
    {
        return com.ixdaria.afc.util.FileUtil.exists(f);
    }
}
