/*
 * Holds the comparator for the missed-backup report list; elements that are not MissedBackupEntry
 * objects fail with ClassCastException.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

/**
 * Orders of the report lists.
 */
public final class SortOrders
{
	/** Missed backups by scheduled time (the record form sorts by time), then by backup set name. */
	public static final Comparator BY_DATE = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			MissedBackupEntry a = (MissedBackupEntry) o1;
			MissedBackupEntry b = (MissedBackupEntry) o2;
			int c = a.getMissedDate().compareTo(b.getMissedDate());
			// Ties on time fall back to the set name; a null name compares as the text "null"
			// through String.valueOf instead of throwing.
			return c != 0 ? c : String.valueOf(a.getBackupSetName()).compareTo(String.valueOf(b.getBackupSetName()));
		}
	};

	private SortOrders()
	{
	}
}
