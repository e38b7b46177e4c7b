/*
 * Immutable record of one fork: its native handle, header bytes and data length, with a short
 * toString for logs.
 */
package com.alrero.backupcmd;

/**
 * One fork of a file with several forks (data, resource or named forks): the native handle it
 * is read through, the info header sent before its data, and the data length.
 */
public final class DataFork
{
    private final long ref;
    private final byte[] info;
    private final long length;

    public DataFork(long ref, byte[] info, long length)
    {
        this.ref = ref;
        // A null header becomes an empty array, so getInfo and toString never meet null.
        this.info = info == null ? new byte[0] : info;
        this.length = length;
    }

    public final long getRef() { return ref; }

    public final byte[] getInfo() { return info; }

    public final long getLength() { return length; }

    public String toString()
    {
        // Only the header's length is printed, not its bytes.
        return "DataFork[ref=" + ref + ", info=" + info.length + ", length=" + length + "]";
    }
}
