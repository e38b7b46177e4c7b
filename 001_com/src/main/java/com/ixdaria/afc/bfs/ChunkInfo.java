package com.ixdaria.afc.bfs;

/**
 * One chunk of a backup file that was written in chunks: the destination that holds it and its
 * length. The chunks of a file are kept in order; the n-th chunk's key is resolved from the file
 * and n.
 */
public class ChunkInfo
{
    private final long destID;
    private final long length;

    public ChunkInfo(long destID, long length)
    {
        this.destID = destID;
        this.length = length;
    }

    public final long getDestID()
    {
        return destID;
    }

    public final long getDestId()
    {
        return destID;
    }

    public final long getLength()
    {
        return length;
    }

    @Override
    public String toString()
    {
        return "[ChunkInfo] dest=" + destID + " length=" + length;
    }
}
