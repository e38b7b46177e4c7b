/*
 * Opens the file through RandomAccessFile with the given mode, which throws IOException if the
 * open fails. It keeps only the block bits and cache size for the caller to read back; every read,
 * write and seek is the inherited RandomAccessFile behaviour.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file for the delta merger. The sizing arguments describe the caller's block
 * cache (block bits, cache bytes, cache blocks, read ahead, sequential, flags) and are kept for it;
 * reads and writes go straight to the file.
 */
public class BufferedRandomAccessFile extends RandomAccessFile implements RandomAccessInput
{
    private final int blockBits;
    private final int cacheSize;

    public BufferedRandomAccessFile(File file, String mode, int blockBits, int cacheSize, int cacheBlocks, int readAhead,
        boolean sequential, int flags) throws IOException
    {
        super(file, mode);
        this.blockBits = blockBits;
        // The cache block count, read ahead, sequential flag and flags are accepted but not
        // stored.
        this.cacheSize = cacheSize;
    }

    public int getBlockBits()
    {
        return blockBits;
    }

    public int getCacheSize()
    {
        return cacheSize;
    }
}
