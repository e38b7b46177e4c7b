/*
 * Orders indexed entries by their backup files: directories before files, then ascending by name
 * within each kind, using the full path when the name is empty. Equal names fall back to further
 * rules. For directories, the non-deleted entry and the newer in-backup-job come first. After that
 * the newest backup job comes first, then descending hashed path when both are set.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

final class EntryComparator implements Comparator
{
	public EntryComparator()
	{
	}

	public final int compare(Object _b1, Object _b2)
	{
		IndexedBackupFile e1 = (IndexedBackupFile)_b1;
		IndexedBackupFile e2 = (IndexedBackupFile)_b2;

		BackupFile b1 = e1.getBackupFile();
		BackupFile b2 = e2.getBackupFile();

		int ret = 0;

		// dirs before files, and after that sorted by name
		if((b1.isDir() && b2.isDir()) || (b1.isFile() && b2.isFile()))
		{
			// ascending sorted by name
			String b1name = b1.getName() + "+";
			if(b1.getName().length() == 0)
			{
				b1name = b1.getFullPath() + "+";
			}

			String b2name = b2.getName() + "+";
			if(b2.getName().length() == 0)
			{
				b2name = b2.getFullPath() + "+";
			}

			// The appended '+' changes prefix order. Comparing "a" with "a b" compares "a+" with
			// "a b+". Space sorts below '+', so "a b" comes first, while plain names would put "a"
			// first.
			ret = b1name.compareTo(b2name);
			if(ret != 0)
			{
				return ret;
			}
			else if(b1.isDir())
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

			// descending
			ret = b2.getBackupJob().compareTo(b1.getBackupJob());
			if(ret == 0)
			{
				if(b1.getHashedPath() == null || b2.getHashedPath() == null)
				{
					return ret;
				}
				else
				{
					ret = b2.getHashedPath().compareTo(b1.getHashedPath());
				}
			}

			return ret;
		}
		// otherwise, return the dir first
		else if(b1.isDir())
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
}
