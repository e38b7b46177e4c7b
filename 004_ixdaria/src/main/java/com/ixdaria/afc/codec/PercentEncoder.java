package com.ixdaria.afc.codec;

import java.nio.charset.StandardCharsets;

/** Percent-encodes a URL path segment (RFC 3986): unreserved characters stay, all other UTF-8 bytes become %XX. */
public class PercentEncoder
{
    private PercentEncoder()
    {
    }

    public static String encode(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (byte b : s.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~')
                sb.append((char) c);
            else
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
        }
        return sb.toString();
    }
}
