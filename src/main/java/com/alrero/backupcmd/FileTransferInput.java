/*
 * Reads a local file through an MD5 digest and a byte counter, so once the upload has read it, the
 * checksum and the count describe exactly the bytes sent. Close ends the stream and, for a
 * deletable file, removes it.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A local file uploaded as it is (no codec): the bytes of a checksum, delta or index file. A
 * deletable file is removed once the upload closes it.
 */
public class FileTransferInput extends TransferInput
{
    private final File file;
    private final long size;
    private final boolean deletable;
    private final InputStream in;
    private final MessageDigest digest;
    private long bytes = 0;

    public FileTransferInput(String path, long size, boolean deletable) throws IOException
    {
        this.file = new File(path);
        this.size = size;
        this.deletable = deletable;
        // The stream opens here, so a missing file fails construction. If MD5 is then unavailable,
        // the stream is closed before the IOException leaves.
        this.in = new FileInputStream(file);
        try
        {
            this.digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            in.close();
            throw new IOException(e.getMessage(), e);
        }
    }

    public final int read() throws IOException
    {
        int b = in.read();
        if (b >= 0) { digest.update((byte) b); bytes++; }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        // Only bytes actually read are counted: -1 at end of file and 0 for an empty request add
        // nothing. Reading three blocks of 4096 and then the end gives 12288.
        if (n > 0) { digest.update(b, off, n); bytes += n; }
        return n;
    }

    public final String getChecksum()
    {
        return hex(digest);
    }

    public final long getBytes() { return bytes; }

    public final long getCount() { return bytes; }

    public final long getSize() { return size; }

    public void close() throws IOException
    {
        in.close();
        // Removal comes after the stream is closed, so if close throws, the file stays.
        if (deletable) file.delete();
    }
}
