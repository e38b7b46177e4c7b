/*
 * Maps one file's settings onto the inherited fields: skipUnusedDiskSpace becomes the
 * skip-unused-cluster flag, deltaEnabled becomes deduplication, and the swap-file flag is always
 * false. The two extra flags are stored here; isDeltaEnabled and isSkipUnusedDiskSpace only rename
 * inherited getters.
 */
package com.ixdaria.afc.delta;

/**
 * The delta settings of one file: those of its job (DeltaProcess), and whether its data goes in
 * fixed blocks and a VM disk's deleted data is left out.
 */
public class DeltaOptions extends DeltaProcess
{
	private final boolean blockDeltaEnabled;
	private final boolean skipDeletedDiskData;

	public DeltaOptions(int blockSize, boolean skipUnusedDiskSpace, boolean skipDeletedDiskData, boolean deltaEnabled, boolean blockDeltaEnabled)
	{
		super(blockSize, skipUnusedDiskSpace, false, deltaEnabled);
		this.blockDeltaEnabled = blockDeltaEnabled;
		this.skipDeletedDiskData = skipDeletedDiskData;
	}

	public boolean isDeltaEnabled()
	{
		return isDeduplicationEnabled();
	}

	public boolean isBlockDeltaEnabled()
	{
		return blockDeltaEnabled;
	}

	public boolean isSkipUnusedDiskSpace()
	{
		return isSkipUnusedCluster();
	}

	public boolean isSkipDeletedDiskData()
	{
		return skipDeletedDiskData;
	}
}
