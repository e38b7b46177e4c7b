/*
 * Reads an encrypted shop response from a stream and returns the first key parsed out of it. The
 * body is ByteCodec-decoded, decrypted with the given key, decoded again and then read as
 * settings.
 */
package com.ixdaria.afc.shop;

import com.ixdaria.afc.util.CipherUtil;
import com.alrero.backupcmd.ByteCodec;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractShopRespParser extends Settings
{
    public Key parseResponse(InputStream is, byte[] key) throws IOException
    {
        setKey(new ArrayList());
        byte[] buf = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        // Reads the whole stream in 8192-byte chunks until read returns -1 (or 0), so the method
        // blocks until the stream ends.
        while ((i = is.read(buf)) > 0)
        {
            baos.write(buf, 0, i);
        }

        try
        {
            // The text uses the platform default charset; any exception from decoding, decryption
            // or parsing is wrapped in an IOException.
            String str = new String(CipherUtil.decrypt(ByteCodec.encode(key), ByteCodec.decode(new String(baos.toByteArray()))));
            byte[] temp = ByteCodec.decode(str);
            super.read(new ByteArrayInputStream(temp));
        }
        catch (Exception e)
        {
            throw new IOException("Unable to decrypt the shop response", e);
        }

        // Returns the first non-null key in list order, or null when the response held none.
        Iterator itr = getKeys().iterator();
        while (itr.hasNext())
        {
            Key k = (Key)itr.next();
            if (k != null)
            {
                return k;
            }
        }

        return null;
    }
}
