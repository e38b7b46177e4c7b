/*
 * Static UTF-8 URL encoding helper; the private constructor prevents instances.
 */
package com.ixdaria.afc.codec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL-encodes request parameter values (UTF-8); null gives "". */
public class UrlEncoder
{
    private UrlEncoder()
    {
    }

    public static String encode(String s)
    {
        // Form encoding, so a space becomes "+"; e.g. "a b&c" encodes to "a+b%26c".
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
