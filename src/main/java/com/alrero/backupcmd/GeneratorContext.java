/*
 * One setting decides the block size for every file: blockSizeFor gives that size, and
 * getBlockCount divides the file length by it, rounding up.
 */
package com.alrero.backupcmd;

import java.io.File;

/**
 * The block layout of a file's in-file delta: a fixed block size from the settings, or (-1) one
 * chosen from the file size: the power of two nearest above its square root, 4 KiB to 1 MiB.
 */
public final class GeneratorContext
{
    private final int blockSize;

    public GeneratorContext(int blockSize)
    {
        this.blockSize = blockSize;
    }

    public int blockSizeFor(long fileSize)
    {
        if (blockSize > 0) return blockSize;
        // Doubles from 4096 while below the root and below 1048576. A 100,000,000-byte file has
        // root 10000, so the size goes 4096, 8192, 16384, and getBlockCount gives 6104 blocks.
        int bs = 4096;
        long root = (long) Math.sqrt((double) Math.max(0L, fileSize));
        while (bs < root && bs < 1048576) bs <<= 1;
        return bs;
    }

    public int getBlockCount(long fileSize)
    {
        int bs = blockSizeFor(fileSize);
        // Rounds up, so a partial last block counts; an empty file gives 0 blocks.
        return (int) ((fileSize + bs - 1) / bs);
    }

    /** The number of blocks of the file as it is now. */
    public int computeBlocks(File file)
    {
        return getBlockCount(file.length());
    }
}
