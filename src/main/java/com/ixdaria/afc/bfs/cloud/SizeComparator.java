/*
 * Sorts backup files by size, smallest first, and falls back to path order so files of equal size
 * still get a fixed order.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * Orders backup files by size, smallest first, then by path.
 */
final class SizeComparator implements Comparator<BackupFile>
{
	public int compare(BackupFile b1, BackupFile b2)
	{
		// Long.compare avoids the overflow that subtracting two large sizes could give.
		int c = Long.compare(b1.getFileSize(), b2.getFileSize());
		return c != 0 ? c : b1.getFullPath().compareTo(b2.getFullPath());
	}
}
