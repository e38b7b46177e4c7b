/*
 * Pull-driven encoder: each read asks fill() for buffered output, and fill() takes 64 KiB chunks
 * of the source into the MD5 digest and the codec chain, whose output collects in pending and is
 * moved into buffer. bytes counts source bytes taken, count the encoded bytes handed out, so the
 * checksum is final only once the source has ended.
 */
package com.alrero.backupcmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A source stream encoded on the fly as the destinations store it: the codec's output chain is
 * fed from the source as the reader pulls, and the checksum is taken over the source bytes.
 */
public final class TransferResult extends TransferInput
{
    private final InputStream source;
    private final long size;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(65536);
    private final OutputStream chain;
    private final MessageDigest digest;
    private byte[] buffer = new byte[0];
    private int pos = 0;
    private long bytes = 0;
    private long count = 0;
    private boolean eof = false;

    TransferResult(InputStream source, long size, StreamCodec codec) throws IOException
    {
        this.source = source;
        this.size = size;
        // Everything the codec writes lands in pending, which fill() drains after every chunk.
        this.chain = codec.wrap(pending);
        try
        {
            this.digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The size of the source as given by the caller. */
    public final long getSize() { return size; }

    private boolean fill() throws IOException
    {
        byte[] in = new byte[65536];
        // Loops because a codec may hold back a whole chunk and emit nothing; reading goes on
        // until output appears or the source ends.
        while (pos >= buffer.length)
        {
            if (eof) return false;
            int n = source.read(in);
            if (n < 0)
            {
                eof = true;
                // Closing the chain lets the codec write its remaining output into pending; the
                // loop drains that, and only a later pass with nothing left reports the end.
                chain.close();
            }
            else if (n > 0)
            {
                digest.update(in, 0, n);
                bytes += n;
                chain.write(in, 0, n);
            }
            buffer = pending.toByteArray();
            pending.reset();
            pos = 0;
        }
        return true;
    }

    public final int read() throws IOException
    {
        if (!fill()) return -1;
        count++;
        return buffer[pos++] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) return 0;
        if (!fill()) return -1;
        // Returns no more than is buffered, so a read may deliver fewer bytes than asked before
        // the end.
        int n = Math.min(len, buffer.length - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        count += n;
        return n;
    }

    public final String getChecksum()
    {
        return hex(digest);
    }

    public final long getBytes() { return bytes; }

    public final long getCount() { return count; }

    public final void close() throws IOException
    {
        source.close();
    }
}
