/*
 * Tracks which fixed-size blocks to process, using a BitSet indexed by block number plus an all
 * flag that overrides it. Callers mark blocks by index, by index range, or by byte range through
 * setRange, which turns byte offsets into block indexes. Readers then walk the marks with
 * nextSetBit and get. Only get, nextSetBit and isAllSet read the all flag; cardinality and
 * getUsedSize count the BitSet alone.
 */
package com.ixdaria.ani.util;

import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Locale;

/**
 * One bit per block of a disk or file (block size in bytes): set bits mark the blocks to process.
 * {@link #set()} marks every block.
 */
public class BitMap
{
    /** Receives the block ranges a disk reader finds (offset and length in bytes). */
    public abstract static class Info
    {
        public abstract void process(long blockOffset, int blockLength);
    }

    private final int blockSize;
    private final BitSet bits = new BitSet();
    private boolean all = false;

    public BitMap(int blockSize)
    {
        // A zero block size would divide by zero in setRange, and a negative one would give
        // negative indexes.
        if (blockSize <= 0)
            throw new IllegalArgumentException("blockSize=" + blockSize);
        this.blockSize = blockSize;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    /** Marks every block. */
    public void set()
    {
        // Only the flag changes; the BitSet keeps its bits, so cardinality still counts the
        // explicitly marked blocks.
        all = true;
    }

    public boolean isAllSet()
    {
        return all;
    }

    public void set(int index)
    {
        bits.set(index);
    }

    public void set(int from, int to)
    {
        // from is included and to is excluded, as in BitSet.set.
        bits.set(from, to);
    }

    public void clear(int index)
    {
        bits.clear(index);
    }

    public boolean get(int index)
    {
        // The all flag wins, so every index reads as set once set() has run.
        return all || bits.get(index);
    }

    /** Marks the blocks that the byte range touches. */
    public void setRange(long offset, long length)
    {
        if (length <= 0)
            return;
        // With blockSize 4096, offset 4000 and length 200 cover bytes 4000 to 4199: first is 0 and
        // last is 4199/4096 = 1, so blocks 0 and 1 are set.
        int first = (int) (offset / blockSize);
        // The minus one makes last the block of the final byte: offset 0 and length 4096 give last
        // 0, not 1.
        int last = (int) ((offset + length - 1) / blockSize);
        bits.set(first, last + 1);
    }

    /** The first set block at or after index, or -1 (with all blocks set: index itself). */
    public int nextSetBit(int index)
    {
        // With all set, index comes back unchanged even past the last real block, so the walk has
        // to be bounded by the caller.
        return all ? index : bits.nextSetBit(index);
    }

    /** Number of marked blocks (not meaningful after {@link #set()}). */
    public int cardinality()
    {
        return bits.cardinality();
    }

    /** Bytes covered by the marked blocks. */
    public long getUsedSize()
    {
        // The cast to long comes before the multiply, so large counts times blockSize do not
        // overflow int.
        return (long) bits.cardinality() * blockSize;
    }

    /** A number with thousands separators for the logs. */
    public String numToString(long n)
    {
        // Locale.US fixes the comma as the separator whatever the default locale.
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }
}
