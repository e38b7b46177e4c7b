/*
 * Names a user home's space free-up log file and hands it to EventGroup; refresh ends the current
 * run's log through stopProgress.
 */
package com.alrero.backup;

import java.io.File;

/**
 * The log of the space free-up runs of a user home: &lt;home&gt;/log/SpaceFreeUp/space-free-up.log.
 * refresh() ends the current run's log; the next message opens it again.
 */
public final class SpaceFreeUpSettings extends EventGroup
{
	public SpaceFreeUpSettings(File settingHome)
	{
		// This only builds the path; no folders are created here.
		super(new File(new File(new File(settingHome, "log"), "SpaceFreeUp"), "space-free-up.log"));
	}

	public final void refresh()
	{
		stopProgress();
	}
}
