/*
 * Removes a backup set as the last step of the inherited destination delete. executeDelete takes
 * the set out of the current profile, saves the profile and deletes the inherited flag file.
 * onDeleteFinished then runs the caller's callback, if one was given.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.Color;

/**
 * Deletes a backup set: after its backup data on the destinations the user accepted, the set
 * leaves the profile, which is saved. The caller is told when the dialog closes.
 */
public class JBSetDeleteProgressPanel extends DestinationDeletePanel
{
	private final BackupSet set;

	private final Runnable whenClosed;

	public JBSetDeleteProgressPanel(AppFrame owner, BackupSet set, Color color, Runnable whenClosed)
	{
		super(owner, set);
		this.set = set;
		this.whenClosed = whenClosed;
		themeColor = color;
		setColor(color);
	}

	@Override
	protected void executeDelete()
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		try
		{
			// With no current profile, nothing is removed or saved, but the flag file is still
			// deleted.
			if (profile != null)
			{
				profile.removeBackupSet(set);
				ProfileHandler.saveProfile();
			}
			deleteFlagFile.delete();
		}
		catch (Exception e)
		{
			// If removing or saving fails, the flag file is not deleted and the failure is shown
			// as an error.
			showError(e.getMessage());
		}
	}

	@Override
	protected void onDeleteFinished()
	{
		if (whenClosed != null)
		{
			whenClosed.run();
		}
	}
}
