/*
 * Holds the file's settings, root and journal positions in memory and converts them to and from
 * the header block. serialize writes the fields after the magic bytes in a fixed order, and load
 * reads them back in that same order from getData, so the two must change together. All accessors
 * of mutable state are synchronized on the header. Snapshot and index arguments are accepted, but
 * every call shares the single root, committed sequence and committed offset.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.util.ByteOrderUtils;

/**
 * The header of a BlockFile, at offset 0: magic, version, snapshot and index counts, whether keys
 * are unique, the node size (maximum keys of a node), the physical block size, the root of the
 * tree, the last committed journal sequence and the journal offset after it, the first journal
 * sequence, the heads of the free lists (one per size class) and whether the file was closed
 * cleanly.
 */
public class FileHeader extends ABlock implements IBptreeConstants
{
    /** Bytes reserved for the header; the first physical block starts here. */
    public static final int HEADER_SIZE = 256;
    /**
     * Number of free-list heads; the constructor, serialize, load and getSerializedSize all depend
     * on it.
     */
    static final int FREE_LISTS = 17;

    private short version;
    private short snapshotCount;
    private byte indexCount;
    private boolean uniqueKey;
    private int maxKeys;
    private int blockSize;
    private long rootOffset;
    private long committedSeq;
    private long committedOffset;
    private long firstSeq;
    private final long[] freeHeads = new long[FREE_LISTS];
    private boolean closed;

    public FileHeader(BlockFile file, short version, short snapshotCount, byte indexCount, boolean uniqueKey, int maxKeys,
                      int blockSize, long rootOffset, long committedSeq, long committedOffset, long firstSeq, long f0, long f1,
                      long f2, long f3, long f4, long f5, long f6, long f7, long f8, long f9, long f10, long f11, long f12,
                      long f13, long f14, long f15, long f16, boolean closed)
    {
        super(file, (byte) 0, 0, -1, 0, 0, -1);
        this.version = version;
        this.snapshotCount = snapshotCount;
        this.indexCount = indexCount;
        this.uniqueKey = uniqueKey;
        this.maxKeys = maxKeys;
        this.blockSize = blockSize;
        this.rootOffset = rootOffset;
        this.committedSeq = committedSeq;
        this.committedOffset = committedOffset;
        this.firstSeq = firstSeq;
        // The separate parameters are gathered in order, so f0 becomes the head for size class 0
        // and f16 for class 16.
        long[] heads = { f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16 };
        System.arraycopy(heads, 0, freeHeads, 0, FREE_LISTS);
        this.closed = closed;
    }

    @Override
    public final byte getType()
    {
        return 1;
    }

    @Override
    public final int getSerializedSize()
    {
        // Each term matches one write in serialize: 2+2+1+1+4+4, then four longs (root, committed
        // seq, committed offset, first seq) plus 17 free heads at 8 bytes each, then the closed
        // flag. That totals 182 bytes after the magic, within HEADER_SIZE of 256.
        return MAGIC_BYTES.length + 2 + 2 + 1 + 1 + 4 + 4 + 8 * (4 + FREE_LISTS) + 1;
    }

    @Override
    public final synchronized int serialize(byte[] b, int startIndex, int endIndex)
    {
        System.arraycopy(MAGIC_BYTES, 0, b, 0, MAGIC_BYTES.length);
        int i = MAGIC_BYTES.length;
        // Multi-byte values are written with the flag true, and load reads them with the same
        // flag, so both sides use one byte order.
        i = ByteOrderUtils.writeShort(version, b, i, true);
        i = ByteOrderUtils.writeShort(snapshotCount, b, i, true);
        i = ByteOrderUtils.writeByte(indexCount, b, i);
        i = ByteOrderUtils.writeBoolean(uniqueKey, b, i);
        i = ByteOrderUtils.writeInt(maxKeys, b, i, true);
        i = ByteOrderUtils.writeInt(blockSize, b, i, true);
        i = ByteOrderUtils.writeLong(rootOffset, b, i, true);
        i = ByteOrderUtils.writeLong(committedSeq, b, i, true);
        i = ByteOrderUtils.writeLong(committedOffset, b, i, true);
        i = ByteOrderUtils.writeLong(firstSeq, b, i, true);
        for (int k = 0; k < FREE_LISTS; k++)
            i = ByteOrderUtils.writeLong(freeHeads[k], b, i, true);
        // Returns the index just past the last written byte.
        return ByteOrderUtils.writeBoolean(closed, b, i);
    }

    @Override
    protected final synchronized void load() throws DatabaseException
    {
        byte[] b = getData();
        // The length is checked before any read, so a truncated header fails with
        // DatabaseException rather than an array index error.
        if (b == null || b.length < getSerializedSize())
            throw new DatabaseException("[FileHeader.load] Header is too short");
        for (int k = 0; k < MAGIC_BYTES.length; k++)
            if (b[k] != MAGIC_BYTES[k])
                throw new DatabaseException("[FileHeader.load] Not a block database file (magic string is incorrect)");
        int i = MAGIC_BYTES.length;
        version = ByteOrderUtils.readShort(b, i, true); i += 2;
        snapshotCount = ByteOrderUtils.readShort(b, i, true); i += 2;
        // Single bytes are read directly; any non-zero byte counts as true.
        indexCount = b[i++];
        uniqueKey = b[i++] != 0;
        maxKeys = ByteOrderUtils.readInt(b, i, true); i += 4;
        blockSize = ByteOrderUtils.readInt(b, i, true); i += 4;
        rootOffset = ByteOrderUtils.readLong(b, i, true); i += 8;
        committedSeq = ByteOrderUtils.readLong(b, i, true); i += 8;
        committedOffset = ByteOrderUtils.readLong(b, i, true); i += 8;
        firstSeq = ByteOrderUtils.readLong(b, i, true); i += 8;
        for (int k = 0; k < FREE_LISTS; k++, i += 8)
            freeHeads[k] = ByteOrderUtils.readLong(b, i, true);
        closed = b[i] != 0;
    }

    @Override
    public final int getHeaderLimit()
    {
        return HEADER_SIZE;
    }

    public final int getMaxKeys()
    {
        return maxKeys;
    }

    public final int getBlockSize()
    {
        return blockSize;
    }

    public final short getSnapshotCount()
    {
        return snapshotCount;
    }

    public final boolean isUniqueKey()
    {
        return uniqueKey;
    }

    /** Payload bytes of one physical block holding a key node. */
    public final int getKeyNodeHeaderLimit()
    {
        return blockSize - BlockFile.PHYSICAL_HEADER;
    }

    /** Payload bytes of one physical block holding a value node. */
    public final int getValueNodeHeaderLimit()
    {
        return blockSize - BlockFile.PHYSICAL_HEADER;
    }

    /** The root of one index of a snapshot; this file keeps one tree, whose root never moves. */
    public final synchronized long getRootOffset(byte snapshot, byte index)
    {
        // Both arguments are ignored: every snapshot and index gets the same root.
        return rootOffset;
    }

    final synchronized void setRootOffset(long offset)
    {
        rootOffset = offset;
    }

    public final synchronized long getCommittedSeq(byte snapshot)
    {
        return committedSeq;
    }

    public final synchronized void setCommittedSeq(byte snapshot, long seq)
    {
        committedSeq = seq;
    }

    public final synchronized long getCommittedOffset(byte snapshot)
    {
        return committedOffset;
    }

    public final synchronized void setCommittedOffset(byte snapshot, long offset)
    {
        committedOffset = offset;
    }

    /** The first sequence of the journal files in use (set when numbering wraps). */
    public final synchronized long getJournalFirstSeq()
    {
        return firstSeq;
    }

    final synchronized void setJournalFirstSeq(long seq)
    {
        firstSeq = seq;
    }

    public final synchronized long getFreeListHead(byte sizeIndex, byte type)
    {
        // & 0xff turns the byte into 0..255 before the modulo. Example: -1 maps to 255 % 17 = 0,
        // and sizeIndex 20 maps to 3. type does not choose the list.
        return freeHeads[(sizeIndex & 0xff) % FREE_LISTS];
    }

    public final synchronized void setFreeListHead(long offset, byte sizeIndex, byte type)
    {
        freeHeads[(sizeIndex & 0xff) % FREE_LISTS] = offset;
    }

    public final synchronized boolean isClosed()
    {
        return closed;
    }

    final synchronized void setClosed(boolean closed)
    {
        this.closed = closed;
    }
}
