/*
 * Base of every logical block in a BlockFile. It keeps the block's position fields, its chain of
 * physical block offsets and its serialized bytes, while subclasses supply type, size,
 * serialization and loading. Bytes are produced lazily: getData calls refresh, and getSize falls
 * back to getSerializedSize while nothing is staged. readFrom is the reverse path, filling header,
 * offset list and data from the journal and then calling load, so load always sees the bytes just
 * read. writeOffset and readOffset are the fixed-width integer codec that subclasses use for
 * offsets inside their bytes.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.io.RandomAccessIO;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A logical block of a BlockFile: the file header (type 1), a B+tree key node (2) or value node (3),
 * or a free node (0). Its serialized bytes are stored across a chain of physical blocks of the
 * file (getOffsetList, the first one at getBlockStart); the journal records the block with that list.
 */
public abstract class ABlock implements JournalBlock
{
    private BlockFile blockFile;
    private byte sizeIndex;
    private long blockStart;
    private long nextBlockOffset;
    private long firstBlockOffset;
    private long lastBlockOffset;
    private long parentOffset;
    private byte[] data;
    /**
     * Stays -1 until a sequence number is assigned through setSeq.
     */
    private long seq = -1;
    /**
     * Raw list of Long physical offsets; while it is empty, getOffsetList falls back to
     * blockStart.
     */
    LinkedList offsets = new LinkedList();

    protected ABlock(BlockFile file, byte sizeIndex, long blockStart, long nextBlockOffset, long firstBlockOffset,
                     long lastBlockOffset, long parentOffset)
    {
        this.blockFile = file;
        this.sizeIndex = sizeIndex;
        this.blockStart = blockStart;
        this.nextBlockOffset = nextBlockOffset;
        this.firstBlockOffset = firstBlockOffset;
        this.lastBlockOffset = lastBlockOffset;
        this.parentOffset = parentOffset;
    }

    public abstract byte getType();

    public abstract int getSerializedSize();

    /** Writes the block's bytes from index 0 and returns the index after the last one. */
    public abstract int serialize(byte[] bytes, int startIndex, int endIndex);

    /** Reads the block's fields back from getData(). */
    protected abstract void load() throws DatabaseException;

    /** Payload bytes held by one physical block of this kind. */
    public abstract int getHeaderLimit();

    public final BlockFile getBlockFile()
    {
        return blockFile;
    }

    public final byte getBlockType()
    {
        return getType();
    }

    public final byte getSizeIndex()
    {
        return sizeIndex;
    }

    public final long getBlockStart()
    {
        return blockStart;
    }

    final void setBlockStart(long blockStart)
    {
        this.blockStart = blockStart;
        // Only the first assigned start becomes firstBlockOffset; later moves change blockStart
        // alone.
        if (firstBlockOffset == -1)
            firstBlockOffset = blockStart;
    }

    /** The BlockFile offset of the block (its first physical block). */
    public final long getOffset()
    {
        return blockStart;
    }

    public final long getNextBlockOffset()
    {
        return nextBlockOffset;
    }

    /** For a free node, the next node of its free list. */
    public void setNextOffset(long next)
    {
        this.nextBlockOffset = next;
    }

    public long getNextOffset()
    {
        return nextBlockOffset;
    }

    public final long getFirstBlockOffset()
    {
        return firstBlockOffset;
    }

    public final long getLastBlockOffset()
    {
        // Once the chain is known, its last entry wins over the lastBlockOffset given at
        // construction.
        return offsets.isEmpty() ? lastBlockOffset : ((Long) offsets.getLast()).longValue();
    }

    public final long getParentOffset()
    {
        return parentOffset;
    }

    public long getFirstSeq()
    {
        return seq;
    }

    final void setSeq(long seq)
    {
        this.seq = seq;
    }

    /** The serialized bytes last staged or read. */
    protected final byte[] getData()
    {
        return data;
    }

    final void setData(byte[] data)
    {
        this.data = data;
    }

    /** Serializes the block into its data and returns it. */
    final byte[] refresh()
    {
        // Allocates getSerializedSize bytes as an upper bound, then trims to what serialize
        // actually wrote; e.g. a size of 64 with serialize returning 50 leaves a 50-byte array.
        byte[] bytes = new byte[getSerializedSize()];
        int end = serialize(bytes, 0, bytes.length);
        if (end != bytes.length)
        {
            byte[] exact = new byte[end];
            System.arraycopy(bytes, 0, exact, 0, Math.min(end, bytes.length));
            bytes = exact;
        }
        data = bytes;
        return bytes;
    }

    /** Size of the serialized bytes. */
    public final int getSize()
    {
        // Before any bytes are staged, the size comes from the subclass estimate rather than from
        // an actual serialization.
        return data == null ? getSerializedSize() : data.length;
    }

    /** Copies len serialized bytes into dst at off. */
    public final void getData(byte[] dst, int off, int len)
    {
        // Serializes only on first use; after that the cached bytes are returned, so later field
        // changes need another refresh to show up here.
        byte[] src = data == null ? refresh() : data;
        // Copies at most src.length bytes, so a len larger than the data leaves the rest of dst
        // untouched.
        System.arraycopy(src, 0, dst, off, Math.min(len, src.length));
    }

    /** The offsets of the physical blocks holding this block, in chain order. */
    public final LinkedList getOffsetList()
    {
        // Mutates the list: a block with an assigned start gets itself as the only chain entry, so
        // a placed block never yields an empty list.
        if (offsets.isEmpty() && blockStart != -1)
            offsets.add(Long.valueOf(blockStart));
        return offsets;
    }

    /** The type recorded for each physical block of getOffsetList. */
    public final LinkedList getTypeList()
    {
        LinkedList types = new LinkedList();
        // One entry per physical block, all equal to this block's type, so the two lists always
        // have the same length.
        for (int i = getOffsetList().size(); i > 0; i--)
            types.add(Byte.valueOf(getType()));
        return types;
    }

    /** The block header as the journal keeps it: size index, then parent offset. */
    public final void writeHeader(DataOutput out) throws IOException
    {
        out.writeByte(sizeIndex);
        out.writeLong(parentOffset);
    }

    /**
     * Reads a block the journal wrote at the current position: header, physical offset list, then
     * length bytes of data; the position ends after the data.
     */
    public final void readFrom(RandomAccessIO raf, long offset, int length) throws IOException
    {
        // Field order must mirror what the journal wrote: size index, parent offset, offset count,
        // then pairs of offset and type byte.
        sizeIndex = raf.readByte();
        parentOffset = raf.readLong();
        int count = raf.readInt();
        offsets.clear();
        for (int i = 0; i < count; i++)
        {
            offsets.add(Long.valueOf(raf.readLong()));
            // The stored per-block type byte is skipped; the type comes from the subclass.
            raf.readByte();
        }
        byte[] bytes = new byte[length];
        raf.readFully(bytes);
        // The start is set after the chain is read, and data before load, since load parses
        // getData.
        setBlockStart(offset);
        data = bytes;
        load();
    }

    // second names used by SaveTransationThread
    public final LinkedList getAddresses()
    {
        return getOffsetList();
    }

    public final LinkedList getStatuses()
    {
        return getTypeList();
    }

    public final void writeTo(DataOutput out) throws IOException
    {
        writeHeader(out);
    }

    public final void copyTo(byte[] dst, int off, int len)
    {
        getData(dst, off, len);
    }

    /** Writes the low len bytes of value, most significant first; returns the index after them. */
    protected static int writeOffset(long value, byte[] bytes, int index, byte len, boolean bigEndian)
    {
        for (int i = 0; i < len; i++)
        {
            // With bigEndian the highest of the len bytes goes first, otherwise the lowest; e.g.
            // 0x0102 with len 2 gives 01 02 or 02 01.
            int shift = bigEndian ? 8 * (len - 1 - i) : 8 * i;
            bytes[index + i] = (byte) (value >>> shift);
        }
        return index + len;
    }

    /** Reads an offset of len bytes; 8 bytes of 0xff read back as -1. */
    protected static long readOffset(byte[] bytes, int index, byte len, boolean bigEndian)
    {
        long value = 0;
        for (int i = 0; i < len; i++)
        {
            int shift = bigEndian ? 8 * (len - 1 - i) : 8 * i;
            // Masking with 0xff keeps sign extension out of each byte; only a len of 8 can set the
            // top bit, so shorter widths always read back non-negative.
            value |= (bytes[index + i] & 0xffL) << shift;
        }
        return value;
    }
}
