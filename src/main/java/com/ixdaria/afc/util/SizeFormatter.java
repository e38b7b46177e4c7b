/*
 * Forwards sizes to ByteOrderUtils.formatSize. The private constructor leaves only the static
 * method for callers.
 */
package com.ixdaria.afc.util;

/** Sizes for display ({@link ByteOrderUtils#formatSize(long)}). */
public class SizeFormatter
{
    private SizeFormatter()
    {
    }

    public static String format(long size)
    {
        return ByteOrderUtils.formatSize(size);
    }
}
