/*
 * Reads the fixed header at the start of a staged file, either from an open stream or from a path
 * that it opens and closes itself.
 */
package com.alrero.backupcmd;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header a staged application file starts with (present when the upload has protocol
 * headers): the file's name (UTF) and the size of the data after the header (long).
 */
public final class BackupFileHeader
{
    private final String fileName;
    private final long fileSize;

    /** Reads the header from the stream, which is left at the first data byte. */
    public BackupFileHeader(InputStream in) throws IOException
    {
        // The stream is not closed here; the caller still owns it and reads the data that follows.
        DataInputStream d = new DataInputStream(in);
        // readUTF reads a two-byte length followed by modified UTF-8 text, and readLong reads
        // eight big-endian bytes; a stream that is too short ends in EOFException.
        fileName = d.readUTF();
        fileSize = d.readLong();
    }

    /** Reads the header of the staged file at path. */
    public BackupFileHeader(String path, String protocolHeaders) throws IOException
    {
        InputStream in = new FileInputStream(path);
        try
        {
            DataInputStream d = new DataInputStream(in);
            fileName = d.readUTF();
            fileSize = d.readLong();
        }
        finally
        {
            // Closed even when reading fails.
            in.close();
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getFileSize()
    {
        return fileSize;
    }
}
