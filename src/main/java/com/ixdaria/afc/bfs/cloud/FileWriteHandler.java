package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * Told of the changes made to a backup set's index on behalf of its caller.
 */
public interface FileWriteHandler
{
	/** The version was removed from the index. */
	void fileRemoved(BackupFile file);
}
