/*
 * Base for upload streams that report what they counted: subclasses supply the checksum and the
 * two counters, and the final methods derive a numeric checksum, counter aliases and a percentage
 * from them. getSize defaults to -1, which keeps getProgress at 0 unless a subclass overrides it.
 */
package com.alrero.backupcmd;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The stream a backup file is uploaded from, with what it counted: the checksum of the source
 * data, the source bytes read and the bytes handed on.
 */
public abstract class TransferInput extends InputStream
{
    /** Checksum (hex MD5) of the source data read so far. */
    public abstract String getChecksum();

    /** Source bytes read so far. */
    public abstract long getBytes();

    /** Bytes handed to the reader so far. */
    public abstract long getCount();

    /** The checksum as a number: its first 15 hex digits (0 when there is none). */
    public final long getChecksumValue()
    {
        String c = getChecksum();
        // Fifteen hex digits are 60 bits, so the value always fits in a positive long;
        // "0123456789abcdef..." parses as "0123456789abcde". The empty string hex returns on
        // failure gives 0.
        return c == null || c.length() == 0 ? 0L : Long.parseLong(c.substring(0, Math.min(15, c.length())), 16);
    }

    /** The hex form of what the digest has taken so far (the digest goes on); "" when it cannot be copied. */
    protected static String hex(MessageDigest digest)
    {
        try
        {
            // digest() resets the digest it runs on, so it runs on a clone and the original keeps
            // accumulating.
            byte[] d = ((MessageDigest) digest.clone()).digest();
            StringBuffer sb = new StringBuffer(32);
            // Setting bit 8 and dropping the first character pads each byte to two digits: 0x0a
            // gives "10a", then "0a".
            for (int i = 0; i < d.length; i++) sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            return sb.toString();
        }
        catch (CloneNotSupportedException e)
        {
            return "";
        }
    }

    /** Size of the source as given by the caller; -1 when unknown. */
    public long getSize() { return -1L; }

    /** Source bytes read so far (the upload's raw read size). */
    public final long getRawReadSize() { return getBytes(); }

    /** Bytes handed on so far (the upload's total read size). */
    public final long getTotalReadSize() { return getCount(); }

    /** Percent of the source read, 0 to 100. */
    public final int getProgress()
    {
        long size = getSize();
        // Example: size 200 with 50 bytes read gives 25; reading past the stated size is capped at
        // 100.
        return size <= 0 ? 0 : (int) Math.min(100L, getBytes() * 100L / size);
    }
}
