/*
 * Immutable holder of the three DeltaOption values, fixed at construction. DeltaProcess and
 * DeltaOptions extend it and expose the same values under their own getter names.
 */
package com.ixdaria.afc.delta;

/**
 * Delta settings: the block size (64 KiB unless given) and whether unused clusters and the swap
 * file of a virtual disk are left out (not unless given).
 */
public class DefaultDeltaOption implements DeltaOption
{
	private final int blockSize;
	private final boolean skipUnusedCluster;
	private final boolean skipSwapFile;

	public DefaultDeltaOption()
	{
		this(64 * 1024, false, false);
	}

	/**
	 * No range check is made on blockSize. DeltaGenerator uses it only when the checksums it is
	 * given carry no positive block size of their own.
	 */
	public DefaultDeltaOption(int blockSize, boolean skipUnusedCluster, boolean skipSwapFile)
	{
		this.blockSize = blockSize;
		this.skipUnusedCluster = skipUnusedCluster;
		this.skipSwapFile = skipSwapFile;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public boolean isSkipUnusedCluster()
	{
		return skipUnusedCluster;
	}

	public boolean isSkipSwapFile()
	{
		return skipSwapFile;
	}

}
