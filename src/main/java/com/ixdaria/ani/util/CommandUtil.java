/*
 * Exposes Base64Util's MIME-tolerant decoding under the method names the command layer calls.
 */
package com.ixdaria.ani.util;

/** The Base64 helpers of the command layer ({@link Base64Util}). */
public class CommandUtil extends Base64Util
{
    public static byte[] decodeBase64(String text)
    {
        return decode(text);
    }

    /** The bytes of a Base64 text (stored file information). */
    public static byte[] toBytes(String text)
    {
        // Null gives an empty array instead of an exception.
        return text == null ? new byte[0] : decode(text);
    }
}
