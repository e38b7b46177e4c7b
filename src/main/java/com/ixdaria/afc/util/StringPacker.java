/*
 * Exposes StringUtil.writeString as putString, with the same arguments and return value. Every
 * other helper is inherited from StringUtil.
 */
package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;

/** String packing of {@link StringUtil} under the name these callers use. */
public class StringPacker extends StringUtil
{
    public static int putString(String s, String charset, byte[] b, int off, boolean big)
        throws UnsupportedEncodingException
    {
        return writeString(s, charset, b, off, big);
    }
}
