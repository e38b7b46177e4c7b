/*
 * Holds the wizard's choices as one immutable value. Each is set once by the constructor and read
 * through final getters, so a subclass such as RestoreContext sees exactly what was passed.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

/**
 * What the restore wizard has chosen so far: the restore set (the backup set's data at a
 * destination) and where it is restored to.
 */
public class RestoreSettings
{
	/**
	 * None of the three is checked for null; a reader such as RestoreContext.allowsAnySelection
	 * tests for it itself.
	 */
	private final BackupSet backupSet;
	private final RestoreSet restoreSet;
	private final RestoreLocation restoreLocation;

	public RestoreSettings(BackupSet backupSet, RestoreSet restoreSet, RestoreLocation restoreLocation)
	{
		this.backupSet = backupSet;
		this.restoreSet = restoreSet;
		this.restoreLocation = restoreLocation;
	}

	public final BackupSet getBackupSet()
	{
		return backupSet;
	}

	public final RestoreSet getRestoreSet()
	{
		return restoreSet;
	}

	public final RestoreLocation getRestoreLocation()
	{
		return restoreLocation;
	}
}
