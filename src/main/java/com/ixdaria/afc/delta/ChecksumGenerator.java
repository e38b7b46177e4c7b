/*
 * Buffers streamed bytes into a fixed block array and turns each full block into a pair of weak
 * and strong checksums from DefaultChecksumPair, tracking each block's offset. finish adds the
 * partial block and writes the list to the output set earlier, if any. setOutput must therefore
 * come before finish.
 */
package com.ixdaria.afc.delta;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Delta settings of a file whose block checksums are made while its data passes by (an upload):
 * the data given to update is cut into blocks of the block size, and at finish the checksums of
 * the blocks (a {@link ChecksumPairList}) are written to the output, for the delta of the next
 * version.
 */
public class ChecksumGenerator implements DeltaOption
{
	private final int blockSize;
	private final ChecksumPair kind = new DefaultChecksumPair();
	private final ChecksumPairList pairs = new ChecksumPairList();
	private final byte[] block;
	private int filled = 0;
	private long offset = 0;
	private DataOutputStream output;

	public ChecksumGenerator(int blockSize)
	{
		this.blockSize = blockSize;
		this.block = new byte[blockSize];
	}

	public void setOutput(DataOutputStream output)
	{
		this.output = output;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public boolean isSkipUnusedCluster()
	{
		return false;
	}

	public boolean isSkipSwapFile()
	{
		return false;
	}

	public void update(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			// Copies as much as fits in the current block. With a block size of 4, updates of 3
			// and then 7 bytes give blocks at offsets 0 and 4 and leave 2 bytes waiting for
			// finish.
			int n = Math.min(len, blockSize - filled);
			System.arraycopy(b, off, block, filled, n);
			filled += n;
			off += n;
			len -= n;
			if (filled == blockSize)
			{
				addBlock();
			}
		}
	}

	private void addBlock()
	{
		pairs.add(kind.create(kind.weak(block, 0, filled), kind.strong(block, 0, filled), offset, filled));
		offset += filled;
		filled = 0;
	}

	/** Ends the data: the last (shorter) block is added and the checksums written to the output. */
	public void finish() throws IOException
	{
		if (filled > 0)
		{
			addBlock();
		}
		if (output != null)
		{
			pairs.write(output);
		}
	}
}
