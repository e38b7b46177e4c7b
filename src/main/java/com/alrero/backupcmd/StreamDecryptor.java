/*
 * Builds the reading chain that mirrors StreamCodec: setCrypto and setKey must be called before
 * wrap, which decrypts first when a crypto name is set, then decompresses, then buffers.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.io.DecompressInputStream;
import com.ixdaria.afc.io.DecryptInputStream;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stored version back as the set's codec (StreamCodec) wrote it: compressed or stored, as
 * its flag byte says, and encrypted with the key when the version has a crypto name. A key that
 * does not fit fails with DecryptException.
 */
public class StreamDecryptor
{
    private String crypto;
    private String key;

    public void setCrypto(String crypto)
    {
        this.crypto = crypto;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public InputStream wrap(InputStream in, int bufferSize)
    {
        InputStream s = in;
        if (crypto != null && crypto.length() > 0)
        {
            final InputStream decrypted = new DecryptInputStream(in, key);
            // The filter turns the library's WrongKeyException into DecryptException so callers
            // see one exception type for a wrong key.
            s = new FilterInputStream(decrypted)
            {
                public int read(byte[] b, int off, int len) throws IOException
                {
                    try
                    {
                        return super.read(b, off, len);
                    }
                    catch (DecryptInputStream.WrongKeyException e)
                    {
                        throw new DecryptException(e.getMessage());
                    }
                }

                public int read() throws IOException
                {
                    byte[] b = new byte[1];
                    int n = read(b, 0, 1);
                    // Single-byte reads go through the array read so the key check applies; a read
                    // of zero or fewer bytes is reported as end of stream.
                    return n <= 0 ? -1 : b[0] & 0xFF;
                }
            };
        }
        // Decompression is always in the chain; bufferSize must be positive, as
        // BufferedInputStream rejects zero or less.
        return new BufferedInputStream(new DecompressInputStream(s), bufferSize);
    }
}
