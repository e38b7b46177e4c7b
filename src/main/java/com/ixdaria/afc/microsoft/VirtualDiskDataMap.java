/*
 * Block bitmap of a virtual disk's used data that also carries two byte counts fixed at
 * construction: the space skipped as unused clusters and the space skipped as the guest swap file.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.ani.util.BitMap;

/**
 * Blocks of a virtual disk that hold used data, with the sizes left out as unused clusters and
 * as the guest's swap file.
 */
public class VirtualDiskDataMap extends BitMap
{
	private long skippedClusterSize;
	private long skippedSwapFileSize;

	public VirtualDiskDataMap(int blockSize, long skippedClusterSize, long skippedSwapFileSize)
	{
		super(blockSize);
		this.skippedClusterSize = skippedClusterSize;
		this.skippedSwapFileSize = skippedSwapFileSize;
	}

	public long getSkippedClusterSize()
	{
		return skippedClusterSize;
	}

	public long getSkippedSwapFileSize()
	{
		return skippedSwapFileSize;
	}
}
