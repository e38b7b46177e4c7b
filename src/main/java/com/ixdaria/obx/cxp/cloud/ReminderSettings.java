/*
 * Holds reminder settings, two computer names and a backup interval in days and hours, as a
 * configuration key. preWrite writes the four fields under fixed key names and postRead reads them
 * back under the same names, so renaming a key on one side breaks the round trip. equals compares
 * all four fields, and copy and copyInto duplicate them into another instance.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class ReminderSettings extends Key
{
	private String logoutComputerName = "";
	private String offlineComputerName = "";
	private int backupIntervalDay = 0;
	private int backupIntervalHour = 0;

	public ReminderSettings()
	{
		// Defaults to empty names and a zero interval.
		this("", "", 0, 0);
	}
	
	public ReminderSettings(String logoutComputerName, String offlineComputerName, int backupIntervalDay, int backupIntervalHour)
	{
		super("com.ixdaria.obx.cxp.cloud.ReminderSettings");
		setAllowMultiple(false);
		
		this.logoutComputerName = logoutComputerName;
		this.offlineComputerName = offlineComputerName;
		this.backupIntervalDay = backupIntervalDay;
		this.backupIntervalHour = backupIntervalHour;
	}

	public final String getLogoutComputerName()
	{
		return logoutComputerName;
	}

	public final void setLogoutComputerName(String logoutComputerName)
	{
		this.logoutComputerName = logoutComputerName;
	}

	public final String getOfflineComputerName()
	{
		return offlineComputerName;
	}

	public final void setOfflineComputerName(String offlineComputerName)
	{
		this.offlineComputerName = offlineComputerName;
	}

	public final int getBackupIntervalDay()
	{
		return backupIntervalDay;
	}

	/**
	 * The interval fields have no setters, so they change only through the constructor, postRead
	 * or copyInto.
	 */
	public final int getBackupIntervalHour()
	{
		return backupIntervalHour;
	}

	protected void preWrite()
	{
		// Clears the stored values first, then writes the two names as strings and the two
		// intervals as integers.
		clearValues();
		updateValue("logout-backup-reminder-computer-name", logoutComputerName);
		updateValue("offline-backup-computer-name", offlineComputerName);
		updateValue("backup-interval-day", backupIntervalDay);
		updateValue("backup-interval-hour", backupIntervalHour);
	}

	protected void postRead() throws ConfigException
	{
		logoutComputerName = getStringValue("logout-backup-reminder-computer-name");
		offlineComputerName = getStringValue("offline-backup-computer-name");
		// The intervals are read back as integers, matching the int overload used in preWrite.
		backupIntervalDay = getIntegerValue("backup-interval-day");
		backupIntervalHour = getIntegerValue("backup-interval-hour");
	}
	
	// =========================================================================
	//   Override Methods from java.lang.Object
	// =========================================================================

	public boolean equals(Object obj)
	{
		// Names are compared first, then the two intervals; e.g. day 1 hour 0 and day 0 hour 24
		// count as different even though both span 24 hours.
		if (obj != null && obj instanceof ReminderSettings)
		{
			ReminderSettings other = (ReminderSettings) obj;
			if (!StringSplitter.isEqual(this.logoutComputerName, other.logoutComputerName))
			{
				return false; // logout computer name is not the same, return false
			}
			
			if (!StringSplitter.isEqual(this.offlineComputerName, other.offlineComputerName))
			{
				return false; // offline computer name is not the same, return false
			}

			if (this.backupIntervalDay != other.backupIntervalDay)
			{
				return false; // backup interval day is not the same, return false
			}
			
			if (this.backupIntervalHour != other.backupIntervalHour)
			{
				return false; // backup interval hour is not the same, return false
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Reminder Settings: ");
		sb.append("Logout Backup Reminder Computer Name = ").append(logoutComputerName);
		sb.append(", Offline Backup Reminder Computer Name = ").append(offlineComputerName);
		sb.append(", Backup Interval Day = ").append(backupIntervalDay);
		sb.append(", Backup Interval Hour = ").append(backupIntervalHour);
		
		return sb.toString();
	}

	public final ReminderSettings copy()
	{
		return copyInto(new ReminderSettings());
	}

	/**
	 * Copies the multiple-entry flag and all four fields into the target and returns it; a null
	 * target is replaced by a new instance via copy.
	 */
	public final ReminderSettings copyInto(ReminderSettings other)
	{
		if (other == null)
		{
			return copy();
		}
		else
		{
			other.setAllowMultiple(this.isAllowMultiple());
			other.logoutComputerName = this.logoutComputerName;
			other.offlineComputerName = this.offlineComputerName;
			other.backupIntervalDay = this.backupIntervalDay;
			other.backupIntervalHour = this.backupIntervalHour;

			return other;
		}
	}

	public Object clone()
	{
		return copy();
	}

}
