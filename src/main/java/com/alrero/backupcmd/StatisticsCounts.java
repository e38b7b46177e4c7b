/*
 * Holds the two survey count maps, one for backup-set types and one for destination types, each
 * keyed by type name with an Integer count.
 */
package com.alrero.backupcmd;

import java.util.HashMap;

public final class StatisticsCounts
{
	private HashMap backupSetCounts;

	private HashMap destinationCounts;

	public StatisticsCounts(HashMap bsetCounts, HashMap destCounts)
	{
		this.backupSetCounts = bsetCounts;
		this.destinationCounts = destCounts;
	}

	/**
	 * @return the backupSetCounts
	 */
	public final HashMap getBackupSetCounts()
	{
		return this.backupSetCounts;
	}

	/**
	 * @return the destinationCounts
	 */
	public final HashMap getDestinationCounts()
	{
		return this.destinationCounts;
	}

}
