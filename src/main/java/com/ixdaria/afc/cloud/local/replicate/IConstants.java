/*
 * Holds the FileType and ExistType values that ReplicateFile stores in its fileType and existType
 * columns.
 */
package com.ixdaria.afc.cloud.local.replicate;

/**
 * The kinds of the replication tables' values.
 */
public interface IConstants
{
	/** What a replicated path is. */
	enum FileType
	{
		File, Directory
	}

	/** Whether a replicated path still exists at its source. */
	enum ExistType
	{
		Exist, Deleted
	}
}
