/*
 * Immutable pairing of a checksum block size with the stream the checksums are written to, handed
 * to the delta work for one file.
 */
package com.alrero.backupcmd;

import java.io.DataOutputStream;

/** Where the checksums of a file's new version go while its delta is made, and their block size (-1: the default). */
public final class DeltaContext
{
    /**
     * A value of -1 asks for the default block size instead of giving one.
     */
    private final int blockSize;
    private final DataOutputStream checksumOut;

    public DeltaContext(int blockSize, DataOutputStream checksumOut)
    {
        this.blockSize = blockSize;
        this.checksumOut = checksumOut;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public DataOutputStream getChecksumOutput()
    {
        return checksumOut;
    }
}
