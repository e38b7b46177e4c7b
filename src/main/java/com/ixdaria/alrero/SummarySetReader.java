/*
 * Collects the distinct days that have a summary file in any report folder, in ascending order.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds the days for which a home has summary reports.
 */
public class SummarySetReader
{
	public List<String> listSets(File home)
	{
		TreeSet<String> days = new TreeSet<String>();
		for (File d : SummarySet.reportFolders(home))
		{
			String[] names = d.list();
			for (int i = 0; names != null && i < names.length; i++)
			{
				if (names[i].matches("\\d{4}-\\d{2}-\\d{2}\\.log"))
				{
					// The first ten characters are the day. The TreeSet drops days repeated across
					// folders, and it sorts the zero-padded fixed-width names in time order.
					days.add(names[i].substring(0, 10));
				}
			}
		}
		return new ArrayList<String>(days);
	}
}
