package com.alrero.backupcmd;

/**
 * A block of file data at a fixed offset. The length may be changed after construction, and done
 * always starts false.
 */
class CachedBlock
{
    private long offset;
    private int length;
    /**
     * Package-visible and returned by getData without a copy, so changes through either reference
     * affect the block.
     */
    byte[] data;
    private boolean done;

    public CachedBlock(long pOffset, int pLength, byte[] pData, boolean pIsRead)
    {
        offset = pOffset;
        length = pLength;
        data = pData;
        done = false;
    }

    /**
     * @return the offset
     */
    public final long getOffset()
    {
        return offset;
    }

    /**
     * @return the length
     */
    public final int getLength()
    {
        return length;
    }

    /**
     * @param pLength the length to set
     */
    public final void setLength(int pLength)
    {
        length = pLength;
    }

    /**
     * @return the data
     */
    public final byte[] getData()
    {
        return data;
    }

    /**
     * @return the done
     */
    public final boolean isDone()
    {
        return done;
    }

    /**
     * @param pDone the done to set
     */
    public final void setDone(boolean pDone)
    {
        done = pDone;
    }

}
