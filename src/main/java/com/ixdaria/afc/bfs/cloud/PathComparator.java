/*
 * Sorts backup files by comparing their full path strings, so two files tie only when their paths
 * are equal.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * Orders backup files by full path.
 */
final class PathComparator implements Comparator<BackupFile>
{
	public int compare(BackupFile b1, BackupFile b2)
	{
		return b1.getFullPath().compareTo(b2.getFullPath());
	}
}
