/*
 * Reverses EncryptOutputStream. The first read or skip consumes the fixed-length header and builds
 * a decrypting cipher from it and the key. After that, each chunk read from the input is decrypted
 * in place in the caller's array. When StreamCipher.isKey rejects the key, no header is read and
 * bytes pass through as they are.
 */
package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Decrypts what {@link EncryptOutputStream} wrote. The header is checked on the first read: a
 * wrong key fails there with {@link WrongKeyException}. A null or empty key reads the data as it is.
 */
public class DecryptInputStream extends FilterInputStream
{
    /** The key does not match the encrypted data. */
    public static class WrongKeyException extends IOException
    {
        public WrongKeyException(String message)
        {
            super(message);
        }
    }

    private final String key;
    private Cipher cipher;
    private boolean started = false;

    public DecryptInputStream(InputStream in, String key)
    {
        super(in);
        this.key = key;
    }

    private void start() throws IOException
    {
        if (started)
            return;
        started = true;
        if (!StreamCipher.isKey(key))
            return;
        // The loop is needed because one read may return fewer bytes than asked; reaching the end
        // before HEADER bytes means the data cannot hold a header.
        byte[] header = new byte[StreamCipher.HEADER];
        int n = 0;
        while (n < header.length)
        {
            int r = in.read(header, n, header.length - n);
            if (r < 0)
                throw new WrongKeyException("The data is too short to be encrypted");
            n += r;
        }
        cipher = StreamCipher.newDecryptor(key, header);
    }

    @Override
    public int read() throws IOException
    {
        // Goes through the array read so the single byte is decrypted too. The loop repeats on a
        // zero-length result until a byte or the end of data arrives.
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0)
            ;
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        start();
        int n = in.read(b, off, len);
        if (n > 0 && cipher != null)
        {
            try
            {
                cipher.update(b, off, n, b, off);
            }
            catch (javax.crypto.ShortBufferException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // Skipping must read and decrypt the bytes so the cipher stays in step with the data. The
        // buffer is at most 8 KB: n = 100 uses a 100-byte buffer, and n = 0 returns 0 without
        // reading.
        byte[] buf = new byte[(int) Math.min(8192, Math.max(n, 1))];
        long done = 0;
        while (done < n)
        {
            int r = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (r < 0)
                break;
            done += r;
        }
        return done;
    }

    @Override
    public int available() throws IOException
    {
        // Before the header is read, the count would include header bytes, so 0 is returned.
        return started ? in.available() : 0;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
