/*
 * Lists the log folder, keeps the names ending in .log and strips the suffix, so run1.log yields
 * run1; the names come out in sorted order.
 */
package com.ixdaria.obx.util.integritycheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the integrity check runs of a home: the names (times) of its check logs.
 */
public class CheckSetReader
{
	public List<String> listSets(File home)
	{
		List<String> list = new ArrayList<String>();
		// The empty run name is only a way to reach the folder, as the parent of its .log file.
		String[] names = CheckSet.getFile(home, "").getParentFile().list();
		// Null when the folder is missing; the result is then an empty list.
		if (names != null)
		{
			Arrays.sort(names);
			for (String n : names)
			{
				if (n.endsWith(".log"))
				{
					list.add(n.substring(0, n.length() - 4));
				}
			}
		}
		return list;
	}
}
