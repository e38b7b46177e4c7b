/*
 * Stores text as Base64 of its UTF-8 bytes and reverses it. When decoding, the Base64 itself
 * arrives as ASCII bytes.
 */
package com.ixdaria.ani.util;

import java.nio.charset.StandardCharsets;

/** Text stored as Base64 of its UTF-8 bytes. */
public class Util
{
    protected Util()
    {
    }

    public static String encode(String text)
    {
        // A null text throws NullPointerException at getBytes.
        return Base64Util.encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text whose UTF-8 bytes the Base64 (given as bytes) holds. */
    public static String decode(byte[] base64)
    {
        // The bytes are read as US-ASCII first, since Base64 uses only ASCII characters, then the
        // decoded bytes are read as UTF-8.
        return new String(Base64Util.decode(new String(base64, StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }
}
