/*
 * Opens a journal file for reading or writing, first making its folder when the file may be
 * written. Every write goes to the file and, while logging is on, to the LoggedFileSystem redo log
 * as well. All three write overloads funnel into write(byte[], int, int), so each write is logged
 * exactly once.
 */
package com.ixdaria.afc.io.lfs;

import com.ixdaria.afc.io.RandomAccessIO;

import java.io.File;
import java.io.IOException;

/**
 * A journal file of the block database, opened in a folder. Writes go to the file; when a
 * {@link LoggedFileSystem} that logs is given, each write is also logged there.
 */
public class LfsRandomAccessFile extends RandomAccessIO
{
    private final LoggedFileSystem fileSystem;
    private final String path;
    private final int blockSize;

    /**
     * @param fileSystem the logging file system, or null
     * @param path       the file
     * @param dirPath    its folder (made when the file may be written)
     * @param blockSize  the block size of the database
     * @param readOnly   open for reading only
     * @param accessMode the database's access mode (kept for the caller)
     * @param copies     number of copies kept by the logging file system
     * @param writable   open for writing (created when missing)
     */
    public LfsRandomAccessFile(LoggedFileSystem fileSystem, String path, String dirPath, int blockSize, boolean readOnly,
        int accessMode, int copies, boolean writable) throws IOException
    {
        // The file opens "rw", which creates it when missing, only when readOnly is false and
        // writable is true. Any other combination opens "r" and leaves the folder alone. prepare
        // runs inside the super arguments because nothing may come before that call.
        super(prepare(path, dirPath, !readOnly && writable), !readOnly && writable ? "rw" : "r");
        this.fileSystem = fileSystem;
        this.path = path;
        this.blockSize = blockSize;
    }

    private static File prepare(String path, String dirPath, boolean writable)
    {
        if (writable && dirPath != null)
            new File(dirPath).mkdirs();
        return new File(path);
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // The file is written first, so a write that throws is never logged; a log write that
        // throws leaves the file already changed.
        super.write(b, off, len);
        if (fileSystem != null && fileSystem.isLogging())
            fileSystem.logWrite(path, b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        // Routed through the three-argument write so these bytes are logged too.
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) throws IOException
    {
        // A single byte becomes a one-byte array so it takes the same logged path.
        write(new byte[] { (byte) b }, 0, 1);
    }
}
