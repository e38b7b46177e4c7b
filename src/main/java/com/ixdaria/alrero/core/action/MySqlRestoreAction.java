/*
 * Subclass of GenericRestoreAction with no added fields or overrides, so a MySQL restore uses only
 * inherited behaviour while keeping a distinct action type.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.ui.AdvancedConfirmController;

/**
 * The restore of MySQL databases ("MySQL"): the program's restore command does the work of the set's type.
 */
public class MySqlRestoreAction extends GenericRestoreAction
{
	/**
	 * The parameter list copies GenericRestoreAction's one for one and has to follow any change to
	 * it.
	 */
	public MySqlRestoreAction(UserProfile p, String extOsType, OsEnvironment env, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
	{
		// No argument is validated or altered here; all go to the superclass, whose exceptions
		// pass through.
		super(p, extOsType, env, jvProfile, bProfile, config, enableConfirm, defConfirmOpt, defAfterAppActOpt, defIfSysOverwriteOpt);
	}
}
