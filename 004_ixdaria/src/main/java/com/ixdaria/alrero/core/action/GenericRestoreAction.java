package com.ixdaria.alrero.core.action;

import com.alrero.backupcmd.RestoreFilesCmd;
import com.ixdaria.afc.util.Job;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.ui.AdvancedConfirmController;

/**
 * A restore job of a profile: its restore run (the restore set and location the caller puts
 * into the restore context) and the client's settings. run restores through the program's
 * restore command, which does the work of the set's type.
 */
public class GenericRestoreAction implements Job
{
	protected final RestoreContext restoreContext = new RestoreContext();
	protected final AppSettings settings;

	public GenericRestoreAction(UserProfile p, String extOsType, OsEnvironment env, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
	{
		this.settings = config;
	}

	public void run()
	{
		new RestoreFilesCmd(restoreContext.getContext(), restoreContext).run();
	}
}
