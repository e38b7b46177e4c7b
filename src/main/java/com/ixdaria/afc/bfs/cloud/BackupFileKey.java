/*
 * Lets request tasks build the bfs key from a typed entry: the type parameter only narrows the
 * entry to a BackupFile subtype, and the parent builds the key.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * The index key of an entry a request task uploads: the entry's path, the job it is kept in and
 * its backup job (afc.bfs.BackupFileKey), made from the entry itself. The flag the caller passes
 * is not read by anything here and is not kept.
 */
public class BackupFileKey<T extends BackupFile> extends com.ixdaria.afc.bfs.BackupFileKey
{
	public BackupFileKey(String inBackupJob, T file, boolean flag)
	{
		super(inBackupJob, file);
	}
}
