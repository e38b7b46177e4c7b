/*
 * Static entry points over FileStreams.openOutput. The File overload truncates the file, uses a 64
 * KB buffer, never forces data to disk and keeps the write time.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Opens local files for writing ({@link FileStreams}). */
public class FileOutputStreams extends FileStreams
{
    public static OutputStream open(String path, int syncSize, boolean append, int bufferSize, long mtime)
        throws IOException
    {
        return openOutput(path, syncSize, append, bufferSize, mtime);
    }

    public static OutputStream open(File f) throws IOException
    {
        return openOutput(f, false);
    }
}
