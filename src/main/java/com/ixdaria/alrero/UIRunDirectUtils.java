/*
 * Two static helpers that run before screens open. refresh reloads the profile from its file so
 * the screens see what other writers last saved. prepareRunDirect does no work of its own and only
 * signals a listener.
 */
package com.ixdaria.alrero;

import com.ixdaria.alrero.ui.MainPanelContext;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Before the Backup, Backup Sets or Restore screens open, the profile's backup sets (with their
 * run-direct settings) are read again from the profile file, which the scheduler and the backup
 * jobs also write.
 */
public final class UIRunDirectUtils
{
	private UIRunDirectUtils()
	{
	}

	public static void refresh(MainPanelContext context) throws Exception
	{
		// A null context, project, profile or profile file, or a file that does not exist, leaves
		// the profile in memory as it is; only load itself can throw.
		ProjectInfo info = context == null ? null : context.getProjectInfo();
		if (info != null && info.getProfile() != null && info.getProfile().getFile() != null && info.getProfile().getFile().exists())
		{
			info.getProfile().load();
		}
	}

	/**
	 * Run-direct: a VMware backup set's machine started from its backup before a restore. A set
	 * runs direct only on a VMware host (VDDK), which this client reaches through its stand-ins, so
	 * there is none to prepare here and the listener only hears the start and the end.
	 */
	public static void prepareRunDirect(ProgressListener listener)
	{
		// A null listener makes the call do nothing; otherwise onStart is always followed at once
		// by onFinish.
		if (listener != null)
		{
			listener.onStart();
			listener.onFinish();
		}
	}
}
