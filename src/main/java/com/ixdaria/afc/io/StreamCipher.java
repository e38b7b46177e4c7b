/*
 * Writes and checks the header of the encrypted stream format and returns a javax.crypto Cipher
 * set up for the bytes after it. newEncryptor fills a header array that the caller supplies with a
 * fresh random salt and IV and the key check. newDecryptor reads the same layout back and rejects
 * a foreign magic, or a key whose check does not match. Both use derive, which stretches one key
 * into two 32-byte halves, and check, which computes the HMAC over a fixed label and the IV.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted stream format of the destinations: "AEK1", a 16-byte salt, a 16-byte IV and a
 * 32-byte key check, then the data in AES-256/CTR. The AES key is derived from the user's key and
 * the salt with PBKDF2-HMAC-SHA256; the key check is an HMAC of the IV under a second derived key,
 * so a wrong key is found before any data is read.
 */
final class StreamCipher
{
    static final byte[] MAGIC = { 'A', 'E', 'K', '1' };
    static final int SALT = 16, IV = 16, CHECK = 32;
    /**
     * HEADER is 4 + 16 + 16 + 32 = 68 bytes. The array passed to newEncryptor must be at least
     * that long, or arraycopy throws.
     */
    static final int HEADER = MAGIC.length + SALT + IV + CHECK;
    /**
     * PBKDF2 iteration count. Changing it changes both derived keys, so streams written before the
     * change would fail the key check.
     */
    private static final int ROUNDS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StreamCipher()
    {
    }

    /**
     * A key counts only when it is non-null and at least one character long.
     */
    static boolean isKey(String key)
    {
        return key != null && key.length() > 0;
    }

    private static byte[][] derive(String key, byte[] salt) throws GeneralSecurityException
    {
        // Asks for 512 bits. derive splits them into bytes 0..31, the AES-256 key, and bytes
        // 32..63, the HMAC key, so the data key and the check key are separate.
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, ROUNDS, 512);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new byte[][] { Arrays.copyOfRange(k, 0, 32), Arrays.copyOfRange(k, 32, 64) };
    }

    private static byte[] check(byte[] macKey, byte[] iv) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        // The label goes in before the IV, so the check is HMAC-SHA256 over label then IV: 32
        // bytes, matching CHECK.
        mac.update("key-check".getBytes(StandardCharsets.US_ASCII));
        return mac.doFinal(iv);
    }

    /** A new header and the cipher to encrypt what follows it. */
    static Cipher newEncryptor(String key, byte[] headerOut) throws IOException
    {
        try
        {
            // Salt and IV are drawn fresh for every stream, so two streams under one key get
            // different AES keys and counter starts.
            byte[] salt = new byte[SALT], iv = new byte[IV];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            byte[][] k = derive(key, salt);
            byte[] chk = check(k[1], iv);
            // Layout: magic at 0..3, salt at 4..19, IV at 20..35, check at 36..67.
            System.arraycopy(MAGIC, 0, headerOut, 0, MAGIC.length);
            System.arraycopy(salt, 0, headerOut, MAGIC.length, SALT);
            System.arraycopy(iv, 0, headerOut, MAGIC.length + SALT, IV);
            System.arraycopy(chk, 0, headerOut, MAGIC.length + SALT + IV, CHECK);
            // CTR needs no padding, so the ciphertext is exactly as long as the plaintext and may
            // be produced piece by piece with update.
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
            return c;
        }
        catch (GeneralSecurityException e)
        {
            // Algorithm lookups and key errors are wrapped, so callers deal only in IOException;
            // the original cause is kept.
            throw new IOException("[StreamCipher] " + e.getMessage(), e);
        }
    }

    /** The cipher to decrypt the data after the given header; a wrong key or a foreign header throws. */
    static Cipher newDecryptor(String key, byte[] header) throws IOException
    {
        // The magic is tested before any key is derived, so data in another format fails fast,
        // with the same exception type as a wrong key.
        if (!Arrays.equals(Arrays.copyOfRange(header, 0, MAGIC.length), MAGIC))
            throw new DecryptInputStream.WrongKeyException("The data is not encrypted in the expected format");
        try
        {
            byte[] salt = Arrays.copyOfRange(header, MAGIC.length, MAGIC.length + SALT);
            byte[] iv = Arrays.copyOfRange(header, MAGIC.length + SALT, MAGIC.length + SALT + IV);
            byte[] chk = Arrays.copyOfRange(header, MAGIC.length + SALT + IV, HEADER);
            byte[][] k = derive(key, salt);
            // MessageDigest.isEqual compares all bytes whatever the position of the first
            // difference, and a mismatch stops before any cipher is made.
            if (!MessageDigest.isEqual(chk, check(k[1], iv)))
                throw new DecryptInputStream.WrongKeyException("The encryption key does not match the data");
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(iv));
            return c;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("[StreamCipher] " + e.getMessage(), e);
        }
    }
}
