/*
 * Hashes a byte range with the zero-allocation-hashing XXH3 functions and turns the long results
 * into big-endian byte arrays.
 */
package com.ixdaria.afc.util;

import net.openhft.hashing.LongHashFunction;
import net.openhft.hashing.LongTupleHashFunction;

/** XXH3 checksums of byte ranges (zero-allocation-hashing), as big-endian bytes. */
public class XXH3Digest
{
    private static final LongHashFunction XX3 = LongHashFunction.xx3();
    private static final LongTupleHashFunction XX128 = LongTupleHashFunction.xx128();

    /** The 64-bit XXH3 of the range: 8 bytes. */
    public static byte[] digest64(byte[] data, int offset, int length)
    {
        byte[] out = new byte[8];
        // No bounds check is done here; offset and length go straight to hashBytes.
        ByteOrderUtils.writeLong(XX3.hashBytes(data, offset, length), out, 0, true);
        return out;
    }

    /** The 128-bit XXH3 of the range: 16 bytes, high half first. */
    public static byte[] digest128(byte[] data, int offset, int length)
    {
        long[] h = XX128.hashBytes(data, offset, length);
        byte[] out = new byte[16];
        // h[1] fills bytes 0 to 7 and h[0] fills bytes 8 to 15, which gives the high-half-first
        // order.
        ByteOrderUtils.writeLong(h[1], out, 0, true);
        ByteOrderUtils.writeLong(h[0], out, 8, true);
        return out;
    }
}
