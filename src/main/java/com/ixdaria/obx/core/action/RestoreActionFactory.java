/*
 * Holds everything a restore action is built with and builds one on request. The profile, OS type,
 * environment, profiles and settings are fixed at construction. The confirmation fields stay
 * mutable and are read only when createAction runs, so they must be set before that call.
 */
package com.ixdaria.obx.core.action;

import com.ixdaria.afc.util.Job;
import com.ixdaria.alrero.core.action.GenericRestoreAction;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.ui.AdvancedConfirmController;

/**
 * Creates the restore job of a profile: what the actions are built with (the profile, the
 * client's OS and settings, and the confirmation defaults). This factory gives every profile the
 * generic restore; a subclass chooses by the profile's application type.
 */
public class RestoreActionFactory
{
	protected final UserProfile profile;
	protected final String extOsType;
	protected final OsEnvironment osEnv;
	protected final JvProfile jvProfile;
	protected final BackupProfile bProfile;
	protected final AppSettings appSettings;

	/** Whether the actions ask before they go on, and their answers while none is given. */
	protected boolean enableConfirm = false;
	/**
	 * All three stay UNKNOWN until something sets them.
	 */
	protected AdvancedConfirmController.OPTION defConfirmOpt = AdvancedConfirmController.OPTION.UNKNOWN;
	protected AdvancedConfirmController.OPTION defAfterAppActOpt = AdvancedConfirmController.OPTION.UNKNOWN;
	protected AdvancedConfirmController.OPTION defIfSysOverwriteOpt = AdvancedConfirmController.OPTION.UNKNOWN;

	public RestoreActionFactory(UserProfile profile, String extOsType, OsEnvironment osEnv, JvProfile jvProfile, BackupProfile bProfile, AppSettings config)
	{
		this.profile = profile;
		this.extOsType = extOsType;
		this.osEnv = osEnv;
		this.jvProfile = jvProfile;
		this.bProfile = bProfile;
		this.appSettings = config;
	}

	protected Job createAction() throws Exception
	{
		// Each call builds a new action, and nothing is cached, so every action gets the fields as
		// they stand at the moment of the call.
		return new GenericRestoreAction(profile, extOsType, osEnv, jvProfile, bProfile, appSettings, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
	}
}
