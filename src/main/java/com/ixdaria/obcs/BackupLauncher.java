/*
 * Looks up the saved copy of the backup set in the current profile and runs RunBackupSetCmd for it
 * on a new thread, which it returns already started. Only error log messages are handled here;
 * they go to the frame's message handler, and all other events fall to the adapter's defaults.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.RunBackupSetCmd;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Color;

/**
 * Runs a backup of a saved set now, as the scheduler's job does (RunBackupSetCmd against every
 * destination of the set), in the background; the job's errors are shown over the frame.
 */
public class BackupLauncher
{
	public static Thread start(final AppFrame frame, BackupSet set, Color color) throws Exception
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		final BackupSetType saved = profile == null ? null : profile.getBackupSet(set.getID());
		// This check runs before any thread starts, so the caller gets the exception directly;
		// both a missing current profile and an unknown set id end here.
		if (saved == null)
		{
			throw new Exception("Backup set '" + set.getName() + "' is not in the profile");
		}
		Thread t = new Thread("[BackupLauncher] " + saved.getName())
		{
			@Override
			public void run()
			{
				new RunBackupSetCmd(saved.getProjectInfo(), saved, saved.getBackupJobName(), "").run(new com.ixdaria.afc.event.BackupSetEventAdapter()
				{
					public void onLogError(Object message)
					{
						// Null messages and a null frame are ignored; showError is called from
						// this worker thread, not the event thread.
						if (message != null && frame != null)
						{
							frame.getMessageHandler().showError(0, String.valueOf(message));
						}
					}
				});
			}
		};
		t.start();
		return t;
	}
}
