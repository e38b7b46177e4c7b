/*
 * Immutable holder of one backup set's data for the missed backup report: the constructor takes
 * every value once, and the getters return them unchanged.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * What the missed backup report needs of a backup set: its schedules as schedule items, its
 * destinations (DestinationInfo) and its last backup time (ms, -1 when there was none).
 */
public final class BackupSetEntry
{
	private final String id;
	private final String name;
	private final String type;
	private final String computerName;
	/**
	 * The lists are raw ArrayLists kept as passed, not copied, so later changes by the caller show
	 * through the getters; their element types are set by whoever fills them.
	 */
	private final ArrayList destinations;
	private final ArrayList dailySchedules;
	private final ArrayList weeklySchedules;
	private final ArrayList monthlySchedules;
	private final ArrayList customSchedules;
	/**
	 * Milliseconds; -1 when the set has never been backed up.
	 */
	private final long lastBackupTime;

	public BackupSetEntry(String id, String name, String type, String computerName, ArrayList destinations,
			ArrayList dailySchedules, ArrayList weeklySchedules, ArrayList monthlySchedules, ArrayList customSchedules,
			long lastBackupTime)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.computerName = computerName;
		this.destinations = destinations;
		this.dailySchedules = dailySchedules;
		this.weeklySchedules = weeklySchedules;
		this.monthlySchedules = monthlySchedules;
		this.customSchedules = customSchedules;
		this.lastBackupTime = lastBackupTime;
	}

	public final String getId() { return id; }

	public final String getName() { return name; }

	public final String getType() { return type; }

	public final String getComputerName() { return computerName; }

	public final ArrayList getDestinations() { return destinations; }

	public final ArrayList getDailySchedules() { return dailySchedules; }

	public final ArrayList getWeeklySchedules() { return weeklySchedules; }

	public final ArrayList getMonthlySchedules() { return monthlySchedules; }

	public final ArrayList getCustomSchedules() { return customSchedules; }

	public final long getLastBackupTime() { return lastBackupTime; }
}
