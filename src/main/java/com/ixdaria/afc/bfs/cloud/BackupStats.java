/*
 * A plain holder that callers fill field by field. It computes nothing, so the totals hold only
 * what a caller stores in them.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Counts and sizes of the files of a backup set: all current files, the files of the current job,
 * the retained (older) versions and the totals over both.
 */
public class BackupStats
{
	public long fileCount;
	public long fileSize;
	public long originalFileSize;
	public long jobFileCount;
	public long jobFileSize;
	public long retainedFileCount;
	public long retainedFileSize;
	public long retainedOriginalFileSize;
	public long totalFileCount;
	public long totalFileSize;

	public BackupStats()
	{
	}

	public String toString()
	{
		// Prints each count/size pair for logs, for example files=3/4096 (orig 8192).
		return "BackupStats{files=" + fileCount + "/" + fileSize + " (orig " + originalFileSize + "), job=" + jobFileCount + "/" + jobFileSize
			+ ", retained=" + retainedFileCount + "/" + retainedFileSize + " (orig " + retainedOriginalFileSize + "), total=" + totalFileCount + "/" + totalFileSize + "}";
	}
}
