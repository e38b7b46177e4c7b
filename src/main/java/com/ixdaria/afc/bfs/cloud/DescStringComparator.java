/*
 * Orders strings in descending order, ignoring case, by swapping the operands of the ascending
 * comparison. A null on either side compares as equal.
 */
package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

final class DescStringComparator implements Comparator
{
	public final int compare(Object _s1, Object _s2)
	{
		String s1 = (String)_s1;
		String s2 = (String)_s2;

		if(s1 == null || s2 == null)
		{
			return 0;
		}

		return s2.compareToIgnoreCase(s1);
	}
}
