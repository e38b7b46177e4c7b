/*
 * Sorts backup file entries by name in ascending order, using the full path when the name is
 * empty. Two directories with the same name put the non-deleted one first, then the newer
 * in-backup-job first. Remaining ties go newest backup job first, then by descending hashed path.
 * A null on either side compares as equal.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

final class BackupFileComparator implements Comparator
{
	public BackupFileComparator()
	{
	}

	public final int compare(Object _b1, Object _b2)
	{
		if(_b1 == null || _b2 == null)
		{
			return 0;
		}

		BackupFile b1 = (BackupFile)_b1;
		BackupFile b2 = (BackupFile)_b2;

		int ret = 0;

		// ascending sorted by name
		String b1name = b1.getName();
		if(b1name.length() == 0)
		{
			b1name = b1.getFullPath();
		}

		String b2name = b2.getName();
		if(b2name.length() == 0)
		{
			b2name = b2.getFullPath();
		}

		ret = b1name.compareTo(b2name);
		if(ret != 0)
		{
			return ret;
		}
		else if(b1.isDir() && b2.isDir())
		{
			// descending in inbackupjob and non-deleting entry first
			if(b1.isDeleted() && !b2.isDeleted())
			{
				return 1;
			}
			else if(!b1.isDeleted() && b2.isDeleted())
			{
				return -1;
			}
			// descending
			if(!b1.getInBackupJob().equals(b2.getInBackupJob()))
			{
				return b2.getInBackupJob().compareTo(b1.getInBackupJob());
			}
		}

		// descending order, latest one comes first (backup job)..
		ret = b2.getBackupJob().compareTo(b1.getBackupJob());
		// The hashed path breaks a tie only when both entries have one; otherwise the entries stay
		// equal and 0 is returned.
		if(ret == 0)
		{
			if(b1.getHashedPath() != null && b2.getHashedPath() != null)
			{
				ret = b2.getHashedPath().compareTo(b1.getHashedPath());
			}
		}
		return ret;
	}
}
