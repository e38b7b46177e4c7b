/*
 * Adds cluster-size rounding to the ByteOrderUtils packing helpers.
 */
package com.ixdaria.afc.util;

/** Byte packing of {@link ByteOrderUtils} under the name these callers use. */
public class ByteConverter extends ByteOrderUtils
{
    /** Smallest and largest cluster sizes a disk map uses. */
    public static final int MIN_CLUSTER_SIZE = 512;
    public static final int MAX_CLUSTER_SIZE = 1024 * 1024;

    /**
     * A usable cluster size from the reported one: rounded up to a power of two within
     * 512 bytes .. 1 MB. A size of 0 or less falls back to 512, or to 64 KB when largeDefault is set.
     */
    public static int resolveClusterSize(int size, boolean largeDefault)
    {
        if (size <= 0)
            return largeDefault ? 64 * 1024 : MIN_CLUSTER_SIZE;
        // Rounds up to a power of two before clamping: 3000 has highest bit 2048 < 3000, so 4096;
        // 100 becomes 128, then is raised to 512.
        int s = Integer.highestOneBit(size);
        if (s < size)
            s <<= 1;
        return Math.max(MIN_CLUSTER_SIZE, Math.min(MAX_CLUSTER_SIZE, s));
    }
}
