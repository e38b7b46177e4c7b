/*
 * Describes a freed block of a BlockFile that serves as a link in a free list. Its only content is
 * the offset of the next free node, kept by the ABlock base. load fills that offset from the
 * block's data and serialize writes it back, so the two must keep the same 8-byte layout.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.util.ByteOrderUtils;

/**
 * A physical block given back to the file: it joins the free list of its size class (the journal
 * commit puts it at the list's head) and holds the offset of the next free node.
 */
public class FreeNode extends ABlock
{
    public FreeNode(BlockFile file, long offset)
    {
        super(file, file.getSizeIndex(), offset, -1, offset, offset, -1);
    }

    /** The free list the node belongs to (one list of node blocks per size class). */
    public final byte getNodeType()
    {
        return 0;
    }

    @Override
    public final byte getType()
    {
        return 0;
    }

    @Override
    public final int getSerializedSize()
    {
        return 8;
    }

    @Override
    public final int serialize(byte[] bytes, int startIndex, int endIndex)
    {
        // The whole record is the next-node offset as a single long.
        return ByteOrderUtils.writeLong(getNextOffset(), bytes, 0, true);
    }

    @Override
    protected final void load()
    {
        setNextOffset(ByteOrderUtils.readLong(getData(), 0, true));
    }

    @Override
    public final int getHeaderLimit()
    {
        return getBlockFile().getFileHeader().getValueNodeHeaderLimit();
    }

    @Override
    public String toString()
    {
        return "[FreeNode] offset=0x" + Long.toHexString(getBlockStart()) + " next=0x" + Long.toHexString(getNextOffset());
    }
}
