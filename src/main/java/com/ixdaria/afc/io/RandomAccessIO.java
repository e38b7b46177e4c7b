/*
 * Wraps RandomAccessFile and keeps the File it was opened on, offering length, pointer, seek and
 * close under the get/set names the journal code calls.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A random access file with the position/length helpers the journal files use. */
public class RandomAccessIO extends RandomAccessFile
{
    private final File file;

    public RandomAccessIO(File file, String mode) throws IOException
    {
        super(file, mode);
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    public long getLength() throws IOException
    {
        return length();
    }

    public long getPosition() throws IOException
    {
        return getFilePointer();
    }

    public void setPosition(long pos) throws IOException
    {
        seek(pos);
    }

    public void flushFile() throws IOException
    {
        // getFD().sync() blocks until the OS has written this file's buffered data to the device,
        // and throws SyncFailedException, an IOException, when it cannot.
        getFD().sync();
    }

    public void closeFile() throws IOException
    {
        close();
    }
}
