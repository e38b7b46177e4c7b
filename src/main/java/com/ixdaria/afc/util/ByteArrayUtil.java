/*
 * Builds new arrays from parts of existing ones.
 */
package com.ixdaria.afc.util;

/** Byte array helpers. */
public class ByteArrayUtil
{
    private ByteArrayUtil()
    {
    }

    /** The first length bytes of a followed by the first n bytes of b (a may be null). */
    public static byte[] append(byte[] a, int length, byte[] b, int n)
    {
        // length is clamped to a's size but n is not, so b must hold n bytes; e.g. a={1,2,3},
        // length 2, b={9,8}, n 1 gives {1,2,9}.
        int la = a == null ? 0 : Math.min(length, a.length);
        byte[] out = new byte[la + Math.max(0, n)];
        if (la > 0)
            System.arraycopy(a, 0, out, 0, la);
        if (n > 0)
            System.arraycopy(b, 0, out, la, n);
        return out;
    }
}
