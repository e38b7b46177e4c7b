/*
 * Orders RestoreFile entries by full path, then by backup job in descending order, with "Current"
 * compared as "ALL". AppConfig.ignorePathCase makes both comparisons case-insensitive, and a null
 * argument makes the pair compare as equal.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backupcmd.AppConfig;

import java.util.Comparator;

final class RestoreFileComparator 
	implements Comparator
{
	public final int compare(Object o1, Object o2)
	{
		RestoreFile rf1 = (RestoreFile) o1;
		RestoreFile rf2 = (RestoreFile) o2;
		if (rf1 == null || rf2 == null)
		{
			return 0;
		}
		else
		{
			String fullPath1 = rf1.getFullPath();
			String fullPath2 = rf2.getFullPath();
			
			String backupJob1 = rf1.getBackupJob();
			String backupJob2 = rf2.getBackupJob();
			
			backupJob1 = backupJob1.equals("Current") ? "ALL" : backupJob1;
  			backupJob2 = backupJob2.equals("Current") ? "ALL" : backupJob2;
				
			int result;
			if (AppConfig.ignorePathCase)
			{
				result = fullPath1.compareToIgnoreCase(fullPath2);
			}
			else
			{
				result = fullPath1.compareTo(fullPath2);
			}
			
			if (result != 0)
			{
				return result;
			}
			
			// The operands are swapped, so jobs sort in descending order: for equal paths, "ALL"
			// comes before a job name that starts with a digit.
			if (AppConfig.ignorePathCase)
			{
				result = backupJob2.compareToIgnoreCase(backupJob1);
			}
			else
			{
				result = backupJob2.compareTo(backupJob1);
			}
			
			return result;
		}
	}
};
