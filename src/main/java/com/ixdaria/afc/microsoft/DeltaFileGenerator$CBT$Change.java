/*
 * Immutable pair of a byte offset and a length: offset 4096 with length 512 covers bytes
 * 4096..4607. Nothing here checks that either value is non-negative.
 */
package com.ixdaria.afc.microsoft;

/**
 * A byte range of a virtual disk file that must go into the delta.
 */
public class DeltaFileGenerator$CBT$Change
{
	private final long offset;
	private final long length;

	public DeltaFileGenerator$CBT$Change(long offset, long length)
	{
		this.offset = offset;
		this.length = length;
	}

	public long getOffset()
	{
		return offset;
	}

	public long getLength()
	{
		return length;
	}
}
