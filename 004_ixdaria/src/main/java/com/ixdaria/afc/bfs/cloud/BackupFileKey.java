package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * The index key of an entry a request task uploads: the entry's path, the job it is kept in and
 * its backup job (afc.bfs.BackupFileKey), made from the entry itself.
 */
public class BackupFileKey<T extends BackupFile> extends com.ixdaria.afc.bfs.BackupFileKey
{
	private final boolean flag;

	public BackupFileKey(String inBackupJob, T file, boolean flag)
	{
		super(inBackupJob, file);
		this.flag = flag;
	}

	/** The third value the key was made with (kept with it). */
	public boolean getFlag()
	{
		return flag;
	}
}
