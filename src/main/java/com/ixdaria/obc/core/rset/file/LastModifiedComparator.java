/*
 * Orders restore files by their last-modified values parsed as longs, smaller first, and treats a
 * null file on either side as equal.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.util.Comparator;

final class LastModifiedComparator implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		RestoreFile f1 = (RestoreFile) o1;
		RestoreFile f2 = (RestoreFile) o2;

		if((f1 == null) || (f2 == null))
		{
			return 0;
		}

		// Throws NumberFormatException when either value is not a decimal long.
		long l1 = Long.parseLong(f1.getLastModified());
		long l2 = Long.parseLong(f2.getLastModified());
		if(l2 < l1)
		{
			return 1;
		}
		else if(l2 > l1)
		{
			return -1;
		}
		return 0;
	}
}
