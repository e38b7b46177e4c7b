/*
 * Gives a total order on backup files in which every path sorts before the deeper paths below it.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * Orders backup files by the depth of their path (its separators), shallowest first, then by path.
 */
final class DepthComparator implements Comparator<BackupFile>
{
	public int compare(BackupFile b1, BackupFile b2)
	{
		int c = Integer.compare(depth(b1.getFullPath()), depth(b2.getFullPath()));
		return c != 0 ? c : b1.getFullPath().compareTo(b2.getFullPath());
	}

	private static int depth(String path)
	{
		// Depth is the count of "/" and "\" characters, both counted, so "a/b\c" has depth 2;
		// equal depths fall back to plain path order.
		return path.length() - path.replace("/", "").replace("\\", "").length();
	}
}
