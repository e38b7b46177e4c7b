/*
 * Static wrappers over java.util.Base64. The standard encoder writes the output, and the MIME
 * decoder reads input that may carry line breaks.
 */
package com.ixdaria.ani.util;

import java.util.Base64;

/** Base64 (RFC 4648, with padding); decoding also accepts MIME line breaks. */
public class Base64Util
{
    protected Base64Util()
    {
    }

    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text)
    {
        // The MIME decoder ignores characters outside the Base64 alphabet, such as CR and LF.
        return Base64.getMimeDecoder().decode(text);
    }
}
