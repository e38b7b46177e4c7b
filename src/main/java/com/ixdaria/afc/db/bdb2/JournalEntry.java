/*
 * One block journaled under a sequence number, with its block-database offset and its sequence's
 * row count; it writes a fixed 23-byte header and orders entries by sequence.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.util.ByteOrderUtils;

import java.util.Comparator;
import java.util.LinkedList;

/*
 * This class represents the block in the journal file
 */
public class JournalEntry implements IBptreeConstants, IJournalBlock, Comparable
{
    private long seq;
    private long bdbOffset;
    private short rowCount;
    private byte type;
    private int blockSize;
    private ABlock block;
    /**
     * Shared by all instances; entries with equal sequence compare as 0, whatever their offset or
     * block.
     */
    private static Comparator comparator = new JournalEntryComparator();
    
    public JournalEntry(long lSeq, long lBdbOffset, short shRowCount, ABlock block)
    {
        this.seq = lSeq;
        this.bdbOffset = lBdbOffset;
        this.rowCount = shRowCount;
        this.type = block.getBlockType();
        this.blockSize = block.getSize();
        this.block = block;
    }

    public int compareTo(Object o1)
    {
        return comparator.compare(this, o1);
    }    

    /**
     * Layout: seq at byte 0, bdbOffset at 8, rowCount at 16, type at 18, blockSize at 19; each put
     * returns the next index, so the result is 23.
     */
    public final int writeTo(byte[] byteAry, int iOffset)
    {
        int iRet = ByteOrderUtils.putLong(seq, byteAry, 0, true);
        iRet = ByteOrderUtils.putLong(bdbOffset, byteAry, iRet, true);
        iRet = ByteOrderUtils.putShort(rowCount, byteAry, iRet, true);
        byteAry[iRet++] = type;
        iRet = ByteOrderUtils.putInt(blockSize, byteAry, iRet, true);
        return iRet;
    }    

    public final long getSeq()
    {
        return seq;
    }

    public final long getBdbOffset()
    {
        return bdbOffset;
    }

    public final short getRowCount()
    {
        return rowCount;
    }

    public final ABlock getBlock()
    {
        return block;
    }

    /**
     * JournalFile treats type 1 as an entry record and type 0 as its header.
     */
    public final int getType()
    {
        return 1;
    }
    
    /**
     * Adds 23 twice, the offset list at 1 + 8 bytes per offset plus a 4-byte count, and the block
     * size: with 3 offsets and a 100-byte block, 23 + 31 + 100 + 23 = 177.
     */
    public final int getSize()
    {
        LinkedList llOffset;
        llOffset = block.getOffsetList();
        int size = llOffset.size();
        
        byte[] byteAry = new byte[size * 1 + size * 8 + 4];
        
        return 23 + byteAry.length + block.getSize() + 23;
    }

    public static int getHeaderSize()
    {
        // Sequence(long: 8 bytes) + offset(long: 8 bytes) + row count(short: 2 bytes) + block type(1 byte) + row size (int: 4 bytes) 
        return 8+8+2+1+4; // 23
    }
}
