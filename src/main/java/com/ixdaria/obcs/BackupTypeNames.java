/*
 * Turns a backup type name into its display value by a linear search of
 * VssRestorer.getBackupTypes().
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.ArrayUtil;
import com.alrero.cbs.VssRestorer;

/**
 * The names of the backup types (DATABASE, DIFFERENTIAL, ...) as the user reads them.
 */
public final class BackupTypeNames
{
	private BackupTypeNames()
	{
	}

	/** The label of the SQL Server backup type, or the type itself where it has none. */
	public static String getDisplayName(String type)
	{
		// The match uses equals on the entry's name, so case must agree; an unknown type is
		// returned unchanged.
		for (ArrayUtil t : VssRestorer.getBackupTypes())
			if (t.getName().equals(type)) return t.getValue();
		return type;
	}
}
