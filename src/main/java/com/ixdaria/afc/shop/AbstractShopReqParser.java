/*
 * Turns one request key into the encrypted text sent to the shop: the key becomes the only root of
 * a fresh key list, is written to memory, ByteCodec-encoded, encrypted with CipherUtil and written
 * to os.
 */
package com.ixdaria.afc.shop;

import com.ixdaria.afc.util.CipherUtil;
import com.alrero.backupcmd.ByteCodec;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.Settings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class AbstractShopReqParser extends Settings
{
    public final void writeRequest(OutputStream os, Key key)
    {
        setKey(new ArrayList());
        addRootKey(key);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        super.write(bos);

        try
        {
            // getBytes uses the platform default charset; failures here are printed and not
            // rethrown.
            os.write(CipherUtil.encrypt(ByteCodec.encode(bos.toByteArray())).getBytes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
