package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.delta.IObmDeltaProcessData;
import com.ixdaria.ani.util.DataMap;

/**
 * Stand-in for the VDDK data map of a virtual disk: the changed clusters, and the sizes the
 * native file-system analysis leaves out (unused clusters, swap file), which stay 0 here.
 */
public class VddkDataMap extends DataMap
{
	private long skippedClusterSize = 0;
	private long skippedSwapFileSize = 0;

	public VddkDataMap(long totalSize, int clusterSize, IObmDeltaProcessData processData)
	{
		super(clusterSize);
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
