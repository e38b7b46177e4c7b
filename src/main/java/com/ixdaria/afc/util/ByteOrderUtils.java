/*
 * Moves fixed-width numbers between longs and byte arrays through two private loops, read and
 * write, which every public method calls with a width of 1, 2, 4 or 8; the get, put, toBytes and
 * toInt names are aliases of the read and write methods. Strings are framed by a 4-byte length so
 * readString knows where the next field starts, and formatSize turns byte counts into short
 * display text.
 */
package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;

/**
 * Packs numbers, flags and strings into byte arrays and reads them back. The boolean argument
 * picks the byte order: true = big-endian (network order), false = little-endian. Every write
 * returns the offset after the bytes it wrote; with a null array it writes nothing and only
 * returns that offset, so callers can measure a record first.
 */
public class ByteOrderUtils
{
    protected ByteOrderUtils()
    {
    }

    private static long read(byte[] b, int off, int n, boolean big)
    {
        long v = 0;
        for (int i = 0; i < n; i++)
        {
            // Big-endian reads the lowest index first; each step shifts the total left one byte,
            // so bytes 01 02 give 0x0102 = 258 big-endian and 0x0201 = 513 little-endian.
            int idx = big ? off + i : off + n - 1 - i;
            v = (v << 8) | (b[idx] & 0xFFL);
        }
        return v;
    }

    private static int write(long v, byte[] b, int off, int n, boolean big)
    {
        if (b != null)
        {
            for (int i = 0; i < n; i++)
            {
                // The i-th byte from the low end of v lands at the far end in big-endian order and
                // at off + i in little-endian order; v is not range-checked, so only its low n
                // bytes are written.
                int idx = big ? off + n - 1 - i : off + i;
                b[idx] = (byte) (v >>> (8 * i));
            }
        }
        return off + n;
    }

    public static long readLong(byte[] b, int off, boolean big)
    {
        return read(b, off, 8, big);
    }

    public static int readInt(byte[] b, int off, boolean big)
    {
        // The cast keeps the sign: four 0xFF bytes read as 0xFFFFFFFF and become -1.
        return (int) read(b, off, 4, big);
    }

    public static short readShort(byte[] b, int off, boolean big)
    {
        return (short) read(b, off, 2, big);
    }

    public static byte readByte(byte[] b, int off)
    {
        return b[off];
    }

    public static boolean readBoolean(byte[] b, int off)
    {
        return b[off] != 0;
    }

    public static int writeLong(long v, byte[] b, int off, boolean big)
    {
        return write(v, b, off, 8, big);
    }

    public static int writeInt(int v, byte[] b, int off, boolean big)
    {
        return write(v, b, off, 4, big);
    }

    public static int writeShort(short v, byte[] b, int off, boolean big)
    {
        return write(v, b, off, 2, big);
    }

    public static int writeByte(byte v, byte[] b, int off)
    {
        return write(v, b, off, 1, true);
    }

    public static int writeBoolean(boolean v, byte[] b, int off)
    {
        return write(v ? 1 : 0, b, off, 1, true);
    }

    public static long getLong(byte[] b, int off, boolean big)
    {
        return readLong(b, off, big);
    }

    public static int getInt(byte[] b, int off, boolean big)
    {
        return readInt(b, off, big);
    }

    public static short getShort(byte[] b, int off, boolean big)
    {
        return readShort(b, off, big);
    }

    public static int putLong(long v, byte[] b, int off, boolean big)
    {
        return writeLong(v, b, off, big);
    }

    public static int putInt(int v, byte[] b, int off, boolean big)
    {
        return writeInt(v, b, off, big);
    }

    public static int putShort(short v, byte[] b, int off, boolean big)
    {
        return writeShort(v, b, off, big);
    }

    public static int putByte(byte v, byte[] b, int off)
    {
        return writeByte(v, b, off);
    }

    public static byte[] toBytes(int v, boolean big)
    {
        byte[] b = new byte[4];
        writeInt(v, b, 0, big);
        return b;
    }

    /** Big-endian bytes of an int. */
    public static byte[] toBytes(int v)
    {
        return toBytes(v, true);
    }

    public static int toInt(byte[] b, int off, boolean big)
    {
        return readInt(b, off, big);
    }

    /** Big-endian int of the first four bytes. */
    public static int toInt(byte[] b)
    {
        return readInt(b, 0, true);
    }

    /**
     * Writes a string as a 4-byte length (in the given order) followed by its bytes in the given
     * charset. A null string is written as length -1.
     */
    public static int writeString(String s, String charset, byte[] b, int off, boolean big)
        throws UnsupportedEncodingException
    {
        if (s == null)
            return writeInt(-1, b, off, big);
        // Encodes even when b is null, so measuring returns the true encoded length, which can
        // exceed the character count for multi-byte charsets.
        byte[] data = s.getBytes(charset);
        off = writeInt(data.length, b, off, big);
        if (b != null)
            System.arraycopy(data, 0, b, off, data.length);
        return off + data.length;
    }

    /** Reads what {@link #writeString} wrote, appending it to the buffer; returns the offset after it. */
    public static int readString(byte[] b, int off, boolean big, String charset, StringBuffer out)
        throws UnsupportedEncodingException
    {
        int len = readInt(b, off, big);
        off += 4;
        // A null string (length -1) appends nothing and skips only the 4 length bytes, so out
        // cannot tell it from an empty string.
        if (len < 0)
            return off;
        out.append(new String(b, off, len, charset));
        return off + len;
    }

    public static int putString(String s, String charset, byte[] b, int off, boolean big)
        throws UnsupportedEncodingException
    {
        return writeString(s, charset, b, off, big);
    }

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    /** A size in bytes for display, e.g. 1536 -> "1.5KB". */
    public static String formatSize(long size)
    {
        if (size < 1024)
            return size + UNITS[0];
        double v = size;
        int u = 0;
        while (v >= 1024 && u < UNITS.length - 1)
        {
            v /= 1024;
            u++;
        }
        // Locale.US keeps a dot as the decimal mark so the ".0" test below works; e.g. 1048576
        // gives 1.0, then "1.0", then "1MB", while 1536 keeps "1.5".
        String s = String.format(java.util.Locale.US, "%.1f", v);
        if (s.endsWith(".0"))
            s = s.substring(0, s.length() - 2);
        return s + UNITS[u];
    }

    public static String toDisplaySize(long size)
    {
        return formatSize(size);
    }
}
