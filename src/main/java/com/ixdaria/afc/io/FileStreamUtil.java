/*
 * Reads a local file by path through FileStreams.openInput, buffered with 64 KB when asked.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;

/** Opens local files for reading ({@link FileStreams}). */
public class FileStreamUtil extends FileStreams
{
    public static InputStream open(String path, boolean buffered) throws IOException
    {
        return openInput(path, buffered);
    }
}
