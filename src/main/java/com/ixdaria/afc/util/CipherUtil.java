/*
 * Encrypts and decrypts bytes and Base64 text with AES in CBC mode: keyOf turns any key string
 * into a 128-bit key, encrypt draws a new IV per call and puts it in front, and decrypt takes the
 * first 16 bytes back off as the IV. The text form of encrypt reads its key from the system
 * property, while the text decrypt takes the key from the caller.
 */
package com.ixdaria.afc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for the messages exchanged with the shop and backup servers. A key string becomes
 * the first 16 bytes of its SHA-256; the cipher text is the random IV followed by the encrypted
 * bytes. Requests are encrypted with the shared key of the server settings (system property
 * com.ixdaria.afc.util.CipherUtil.key); without it encrypt fails.
 */
public class CipherUtil
{
    public static final String KEY_PROPERTY = "com.ixdaria.afc.util.CipherUtil.key";
    private static final SecureRandom RANDOM = new SecureRandom();

    protected CipherUtil()
    {
    }

    private static SecretKeySpec keyOf(String key) throws Exception
    {
        // The digest makes any key length usable; the same string always yields the same key.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
    }

    public static byte[] encrypt(String key, byte[] data) throws Exception
    {
        byte[] iv = new byte[16];
        // A fresh IV per call, so encrypting the same text twice gives different output.
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
        byte[] body = c.doFinal(data);
        // Example: 5 bytes of data pad to one 16-byte block, so the output is 16 + 16 = 32 bytes.
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public static byte[] decrypt(String key, byte[] data) throws Exception
    {
        if (data == null || data.length < 16)
            throw new IllegalArgumentException("[CipherUtil.decrypt] Data too short");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return c.doFinal(data, 16, data.length - 16);
    }

    /** The shared key of the server settings; fails when none is set. */
    protected static String sharedKey() throws Exception
    {
        // Read on every call, so changing the property takes effect at once.
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null || key.length() == 0)
            throw new IllegalStateException("[CipherUtil] No server key set (" + KEY_PROPERTY + ")");
        return key;
    }

    /** Encrypts the text (UTF-8) with the shared server key; Base64 of IV + cipher text. */
    public static String encrypt(String text) throws Exception
    {
        // A 5-character ASCII text gives 32 bytes and so 44 Base64 characters.
        return Base64.getEncoder().encodeToString(encrypt(sharedKey(), text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses {@link #encrypt(String)} for text encrypted with the given key. */
    public static String decrypt(String key, String base64) throws Exception
    {
        // trim drops surrounding whitespace such as a trailing newline before the Base64 decoder
        // sees it.
        return new String(decrypt(key, Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }
}
