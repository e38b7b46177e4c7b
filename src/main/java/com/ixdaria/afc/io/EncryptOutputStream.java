/*
 * Writes the header that StreamCipher.newEncryptor fills, once, before the first non-empty write
 * or at close. Each later chunk is passed through the cipher's update.
 */
package com.ixdaria.afc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Encrypts what is written with the user's key (format in {@link StreamCipher}); the header is
 * written before the first byte, or on close for empty data. A null or empty key writes the data
 * as it is.
 */
public class EncryptOutputStream extends FilterOutputStream
{
    private final String key;
    private Cipher cipher;
    private boolean closed = false;

    public EncryptOutputStream(OutputStream out, String key)
    {
        super(out);
        this.key = key;
    }

    private void start() throws IOException
    {
        if (cipher == null && StreamCipher.isKey(key))
        {
            byte[] header = new byte[StreamCipher.HEADER];
            cipher = StreamCipher.newEncryptor(key, header);
            out.write(header);
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        // Routed through the array write so a single byte is encrypted; the inherited write(int)
        // would send it to out as it is.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (closed)
            throw new IOException("Stream closed");
        // An empty write returns before start, so no header is written until data or close calls
        // for it.
        if (len == 0)
            return;
        start();
        if (cipher == null)
            out.write(b, off, len);
        else
            out.write(cipher.update(b, off, len));
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        try
        {
            // Calling start here gives even empty encrypted data its header, which
            // DecryptInputStream needs. closed is set in finally, so a failed close is not retried
            // and out is closed anyway.
            start();
            flush();
        }
        finally
        {
            closed = true;
            out.close();
        }
    }
}
