/*
 * Compares restore files by full path and then by backup job, both as strings, with null files and
 * null fields ordered first; for example "a" comes before "a/b", and two versions of "a" follow
 * their job order.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.util.Comparator;

/**
 * Orders restore files by full path, so a folder comes before the entries inside it; versions of
 * one path follow in backup job order.
 */
final class FileOrderComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		RestoreFile f1 = (RestoreFile) o1;
		RestoreFile f2 = (RestoreFile) o2;
		if (f1 == null || f2 == null)
		{
			return f1 == f2 ? 0 : (f1 == null ? -1 : 1);
		}
		int r = compareNull(f1.getFullPath(), f2.getFullPath());
		return r != 0 ? r : compareNull(f1.getBackupJob(), f2.getBackupJob());
	}

	private static int compareNull(String a, String b)
	{
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}
}
