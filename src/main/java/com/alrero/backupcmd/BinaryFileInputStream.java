/*
 * Static helper that opens a path as a FileInputStream wrapped in a 64 KiB buffer; the caller owns
 * the stream and must close it.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file for reading byte for byte, as it is stored.
 */
public final class BinaryFileInputStream
{
    private BinaryFileInputStream()
    {
    }

    public static InputStream open(String path) throws IOException
    {
        return new BufferedInputStream(new FileInputStream(path), 65536);
    }
}
