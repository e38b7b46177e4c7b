/*
 * Looks up the password and destination policies in the policy list the app config gives. Both
 * methods return null for a null config or list. Otherwise they ask PolicyList.find for the entry
 * filed under the settings class's name, which only counts when it is of that class.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obx.cxp.cpf.policy.userSettings.BackupDestinationSettings;
import com.ixdaria.obx.cxp.cpf.policy.userSettings.PasswordSettings;

/** The settings that the user's policies lay down for the screens. */
public class DestinationSettingsFactory
{
	/** The password policy in effect, or null when the policies set none. */
	public static PasswordSettings getPasswordSettings(AppConfig config)
	{
		PolicyList policies = config == null ? null : config.getPolicyList(true);
		// The lambda casts only an entry of the wanted class and gives null for anything else.
		return policies == null ? null : PolicyList.find(policies, PasswordSettings.class.getName(), k -> k instanceof PasswordSettings ? (PasswordSettings) k : null);
	}

	/** The destination policy in effect, or null when the policies set none. */
	public static BackupDestinationSettings getBackupDestinationSettings(AppConfig config)
	{
		PolicyList policies = config == null ? null : config.getPolicyList(true);
		return policies == null ? null : PolicyList.find(policies, BackupDestinationSettings.class.getName(), k -> k instanceof BackupDestinationSettings ? (BackupDestinationSettings) k : null);
	}
}
