/*
 * Hands ordering over to BackupFileKey, so sorted lists follow the index's own key order.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;

import java.util.Comparator;

/**
 * Orders backup files as their index keys order them: by path, then in-backup job, then newest job first.
 */
final class KeyComparator implements Comparator<BackupFile>
{
	public int compare(BackupFile b1, BackupFile b2)
	{
		// Each comparison builds two fresh keys from the file's in-backup job and the file itself;
		// the result is whatever BackupFileKey.compareTo gives.
		return new BackupFileKey(b1.getInBackupJob(), b1).compareTo(new BackupFileKey(b2.getInBackupJob(), b2));
	}
}
