/*
 * Adds label and backup-type readers over ArrayUtil's pair: getLabel returns the value and
 * getBackupType returns the key, so a pair built from (key, label) reads back unchanged.
 */
package com.alrero.backup;

import com.alrero.backupcmd.ArrayUtil;

/**
 * A backup type (or message) code with its label: ArrayUtil's name/value pair, which the backup set
 * types hand out as their backup types, under the names these files use.
 */
public class BackupTypeInfo extends ArrayUtil
{
	public BackupTypeInfo()
	{
	}

	public BackupTypeInfo(String key, String label)
	{
		super(key, label);
	}

	public final String getLabel()
	{
		return getValue();
	}

	/** The backup type this stands for (its key). */
	public final String getBackupType()
	{
		return getKey();
	}
}
