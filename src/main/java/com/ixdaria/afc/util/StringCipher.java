/*
 * Wraps CipherUtil. decrypt passes the Base64 text straight through, while encrypt turns the text
 * into UTF-8 bytes and Base64-encodes the bytes that CipherUtil returns.
 */
package com.ixdaria.afc.util;

/** Decrypts texts keyed on a given key ({@link CipherUtil}: Base64 of IV + AES cipher text). */
public class StringCipher
{
    public String decrypt(String key, String base64) throws Exception
    {
        return CipherUtil.decrypt(key, base64);
    }

    public String encrypt(String key, String text) throws Exception
    {
        return java.util.Base64.getEncoder().encodeToString(
            CipherUtil.encrypt(key, text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
