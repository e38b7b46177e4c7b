package com.ixdaria.alrero.core.action;

import com.ixdaria.obc.core.profile.BackupSet;

import java.util.List;

/** The settings of a set type's backup, taken from the application the set backs up. */
public interface SettingsProvider
{
	/** The values an option may take. */
	List<String> getValues(String name, String val, boolean isDB);

	/** A setting by its key. */
	String getValue(String key);

	/** The settings are those of the set: a provider may be kept for it. */
	boolean matchesBackupSet(BackupSet backupSet);

	/** Lets go of what the provider holds (its connection). */
	void release();
}
