/*
 * Sorts backup file entries by backup job in descending order, so the latest job comes first. A
 * null argument compares as equal to anything.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

final class BackupJobComparator implements Comparator
{
	public BackupJobComparator()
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

		ret = b2.getBackupJob().compareTo(b1.getBackupJob()); // latest backup job should be first of the list

		return ret;
	}
}
