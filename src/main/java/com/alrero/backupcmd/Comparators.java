/*
 * Holds shared Comparator constants; the private constructor prevents instances.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

/**
 * Orders of the backup alert lists.
 */
public final class Comparators
{
	/** By job name: job names start with the job time, so this is the order the jobs ran in. */
	public static final Comparator JOB_NAME_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			// Both arguments must be BackupSetInfo objects with non-null job names, which
			// String.compareTo compares.
			return ((BackupSetInfo) o1).getJobName().compareTo(((BackupSetInfo) o2).getJobName());
		}
	};

	private Comparators()
	{
	}
}
