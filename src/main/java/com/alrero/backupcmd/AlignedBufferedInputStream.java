/*
 * Wraps a source so that every buffer fill requests whole sectors only, with a buffer size rounded
 * down to a multiple of the sector size.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream for unbuffered (sector aligned) reads: the buffer size is a whole number of
 * sectors and every fill of the buffer asks the source for whole sectors only.
 */
final class AlignedBufferedInputStream extends BufferedInputStream
{
    private final int alignment;

    public AlignedBufferedInputStream(InputStream in, int size, int alignment)
    {
        // The buffer size and the sector filter use the same alignment; an alignment of 0 or less
        // becomes 1, so reads then pass through unchanged.
        super(new SectorReads(in, alignment <= 0 ? 1 : alignment), align(size, alignment));
        this.alignment = alignment <= 0 ? 1 : alignment;
    }

    private static int align(int size, int alignment)
    {
        if (alignment <= 0) return size;
        // Rounds down to whole sectors but never below one: size 10000 with alignment 4096 gives
        // 8192, and size 1000 gives 4096.
        int n = Math.max(1, size / alignment);
        return n * alignment;
    }

    public final int getAlignment()
    {
        return alignment;
    }

    /**
     * Cuts every read of the source down to whole sectors (a read smaller than one sector keeps
     * the caller's length, as only the buffer fill reads here).
     */
    private static final class SectorReads extends java.io.FilterInputStream
    {
        private final int sector;

        SectorReads(InputStream in, int sector)
        {
            super(in);
            this.sector = sector;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            // Example: len 10000 with sector 4096 reads 8192, while len 100 stays 100. Only this
            // array read is cut; single-byte reads go straight to the source.
            int aligned = len >= sector ? len - len % sector : len;
            return in.read(b, off, aligned);
        }
    }
}
