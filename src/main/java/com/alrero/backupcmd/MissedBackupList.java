/*
 * Keeps missed backup entries sorted by the comparator given at construction. add binary-searches
 * each entry's slot and places it after any equal entries, and iterator walks the entries in that
 * sorted order.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The missed backups of one report run, kept in the given order as they are added.
 */
public final class MissedBackupList
{
	private final ArrayList entries = new ArrayList();
	private final Comparator order;

	public MissedBackupList(Comparator order)
	{
		this.order = order;
	}

	public final void add(MissedBackupEntry entry)
	{
		// When nothing equal is found, binarySearch returns -(slot)-1, so -3 means slot 2. A hit
		// may land on any of several equal entries, so the loop moves past all of them before
		// inserting.
		int i = Collections.binarySearch(entries, entry, order);
		// Equal entries keep the order they were added in.
		if (i < 0) i = -i - 1;
		else while (i < entries.size() && order.compare(entries.get(i), entry) == 0) i++;
		entries.add(i, entry);
	}

	public final boolean isEmpty()
	{
		return entries.isEmpty();
	}

	public final int size()
	{
		return entries.size();
	}

	public final Iterator iterator()
	{
		return entries.iterator();
	}
}
