/*
 * Holds one encryption setup as fixed values. Null arguments become empty strings or NONE, so the
 * getters never return null.
 */
package com.ixdaria.afc.io;

/**
 * The encryption of a backup set: key, algorithm, mode, padding and key length. The key string
 * ({@link #getKeyString()}) describes the setup without the key itself.
 */
public class Crypto
{
    public static final String NO_ENCRYPTION = "NONE";

    private final String key;
    private final String algorithm;
    private final String mode;
    private final String padding;
    private final int keyLength;

    public Crypto(String key, String algorithm, String mode, String padding, int keyLength)
    {
        this.key = key == null ? "" : key;
        this.algorithm = algorithm == null ? NO_ENCRYPTION : algorithm;
        this.mode = mode == null ? "" : mode;
        this.padding = padding == null ? "" : padding;
        this.keyLength = keyLength;
    }

    /** A setup that stores data as it is. */
    public static Crypto createNoEncryption()
    {
        return new Crypto("", NO_ENCRYPTION, "", "", 0);
    }

    public boolean isEncrypted()
    {
        // Both conditions are needed. Algorithm "none" in any case with a key, or "AES" with an
        // empty key, both count as unencrypted and give the key string NONE.
        return !NO_ENCRYPTION.equalsIgnoreCase(algorithm) && key.length() > 0;
    }

    public String getKey() { return key; }

    public String getAlgorithm() { return algorithm; }

    public String getMode() { return mode; }

    public String getPadding() { return padding; }

    public int getKeyLength() { return keyLength; }

    /** "AES/CBC/PKCS7Padding/256", or "NONE" without encryption. */
    public String getKeyString()
    {
        if (!isEncrypted())
            return NO_ENCRYPTION;
        // keyLength is written as given, without checks. The key never appears here, and toString
        // returns this string, so printing a Crypto never shows the key.
        return algorithm + "/" + mode + "/" + padding + "/" + keyLength;
    }

    public String toString()
    {
        return getKeyString();
    }
}
