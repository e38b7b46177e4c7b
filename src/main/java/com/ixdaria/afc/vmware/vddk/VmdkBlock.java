/*
 * Holds one numbered block of a disk delta and counts how many blocks a delta spans.
 */
package com.ixdaria.afc.vmware.vddk;

import java.util.List;

/**
 * One block of a VMware disk delta: its index in the delta and its data.
 */
public class VmdkBlock
{
	private final int index;
	private final byte[] data;

	public VmdkBlock(int index, byte[] data)
	{
		this.index = index;
		// The array is stored as passed.
		this.data = data;
	}

	public int getIndex()
	{
		return index;
	}

	public byte[] getData()
	{
		return data;
	}

	/** The number of blocks the delta spans: the highest index plus one (0 when empty). */
	public static int countBlocks(List<?> delta)
	{
		int count = 0;
		for (Object o : delta)
			count = Math.max(count, ((VmdkBlock) o).getIndex() + 1);
		return count;
	}
}
