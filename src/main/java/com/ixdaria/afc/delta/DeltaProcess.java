/*
 * Adds a deduplication flag to the inherited settings and reads the inherited flags under job
 * names. fastMode is stored as the skip-unused-cluster flag and ignoreEmptyFiles as the
 * skip-swap-file flag, so isFastMode and isIgnoreEmptyFiles return what was passed to the
 * constructor.
 */
package com.ixdaria.afc.delta;

/**
 * The delta settings of one backup job: the block size, whether deduplication is on (without it
 * an application file goes whole), and for a VM disk whether unused clusters (fast mode) and the
 * swap file's empty clusters are left out.
 */
public class DeltaProcess extends DefaultDeltaOption
{
	private final boolean deduplicationEnabled;

	public DeltaProcess(int blockSize, boolean fastMode, boolean ignoreEmptyFiles, boolean deduplicationEnabled)
	{
		super(blockSize, fastMode, ignoreEmptyFiles);
		this.deduplicationEnabled = deduplicationEnabled;
	}

	public boolean isDeduplicationEnabled()
	{
		return deduplicationEnabled;
	}

	public boolean isFastMode()
	{
		return isSkipUnusedCluster();
	}

	public boolean isIgnoreEmptyFiles()
	{
		return isSkipSwapFile();
	}
}
