/*
 * Shared constants of the cloud file system, plus two nested one-value enums. RESERVED_SPACE is 16
 * << 20 = 16,777,216 bytes (16 MiB), which puts the out-of-space limit at 64 MiB. MAX_READ_SIZE is
 * 1 << 20, or 1 MiB per read. JOB_ID_COMPARATOR is reversed natural string order, which for
 * fixed-width timestamp ids means newest first.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Constants of the cloud backup file system.
 */
public interface IConstant
{
	/** A setting of a segment that was not given: the store's default applies. */
	int DEFAULT_VALUE = 0;

	/**
	 * Space a destination keeps free: a chunk flush counts a destination with less than four times
	 * this left as out of space.
	 */
	long RESERVED_SPACE = 16L << 20;

	/** The most bytes asked of a stream in one read while a segment buffer is filled. */
	int MAX_READ_SIZE = 1 << 20;

	/** Orders backup job IDs (yyyy-MM-dd-HH-mm-ss) newest first. */
	java.util.Comparator<String> JOB_ID_COMPARATOR = java.util.Comparator.reverseOrder();

	/** The kinds of job an index records. */
	enum BackupJobType
	{
		BACKUP
	}

	/** The product an index was written by. */
	enum ProductType
	{
		OBC
	}
}
