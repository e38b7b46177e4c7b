/*
 * Static entry points that pass straight to FileStreams.openInput; the File overload always
 * buffers with 64 KB.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Opens local files for reading ({@link FileStreams}). */
public class FileInputStreams extends FileStreams
{
    public static InputStream open(String path, boolean buffered) throws IOException
    {
        return openInput(path, buffered);
    }

    public static InputStream open(File f) throws IOException
    {
        return openInput(f, true);
    }
}
