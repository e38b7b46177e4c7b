/*
 * Holds a set's cipher settings plus compression and encryption switches, and builds the output
 * chain in wrap; process passes the source, its size and this codec to TransferResult. The
 * switches are read when wrap runs, so setters must be called before it.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.io.CompressOutputStream;
import com.ixdaria.afc.io.EncryptOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encoding of a backup set's data on its way to a destination: compression (a flag byte and GZIP,
 * as afc.io.CompressOutputStream writes it) and then encryption with the set's key (afc.io format).
 * An empty compression or encryption type turns that step off. In random mode (data read at
 * random offsets, e.g. delta blocks) nothing is compressed.
 */
public final class StreamCodec
{
    private final String key;
    private final String algorithm;
    private final String mode;
    private final String padding;
    private final int keyLength;
    private String compressionType = "GzipDefaultCompression";
    private String encryptionType;
    private boolean randomMode = false;

    public StreamCodec(String key, String algorithm, String mode, String padding, int keyLength)
    {
        this.key = key;
        this.algorithm = algorithm;
        this.mode = mode;
        this.padding = padding;
        this.keyLength = keyLength;
        // Encryption starts on only when there is a key: an empty or null key gives "", otherwise
        // the algorithm name, or "" when that is null.
        this.encryptionType = key == null || "".equals(key) ? "" : (algorithm == null ? "" : algorithm);
    }

    public final void setCompressionType(String type) { this.compressionType = type == null ? "" : type; }

    public final void setEncryptionType(String type) { this.encryptionType = type == null ? "" : type; }

    public final boolean hasCompressionType() { return !"".equals(compressionType); }

    /**
     * Both a non-empty type and a non-empty key are needed, so setEncryptionType alone cannot turn
     * encryption on for a set without a key.
     */
    public final boolean hasEncryptionType() { return !"".equals(encryptionType) && key != null && !"".equals(key); }

    public final void setRandomMode(boolean random) { this.randomMode = random; }

    public final String getKey() { return key; }

    public final String getAlgorithm() { return algorithm; }

    /** The encryption the data is stored with, "" when it is not encrypted. */
    public final String getName() { return encryptionType; }

    public final String getMode() { return mode; }

    public final String getPadding() { return padding; }

    public final int getKeyLength() { return keyLength; }

    /**
     * The output chain: what is written goes compressed, then encrypted, into out.
     */
    final OutputStream wrap(OutputStream out) throws IOException
    {
        // Encryption wraps the destination first and compression sits on top, so bytes are
        // compressed before they are encrypted.
        OutputStream o = hasEncryptionType() ? new EncryptOutputStream(out, key) : out;
        // The flag passed is false in random mode even when a compression type is set.
        return new CompressOutputStream(o, hasCompressionType() && !randomMode);
    }

    /**
     * The encoded stream of the source, read as the caller pulls.
     */
    public final TransferResult process(InputStream in, long size) throws IOException
    {
        return new TransferResult(in, size, this);
    }
}
