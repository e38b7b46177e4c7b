/*
 * Reads per-module switches from a policy key, using the module's enum name as the value key.
 */
package com.ixdaria.obx.cxp.cpf.policy.backupSetSettings;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obx.cxp.cpf.IConstant;

/**
 * Which backup set types the policy lets the user create: one boolean value per module name. A
 * module the policy does not name is enabled.
 */
public class BackupSetTypeSettings extends Key
{
	public BackupSetTypeSettings()
	{
		super(BackupSetTypeSettings.class.getName(), false, false);
	}

	public boolean isBackupSetTypeEnabled(IConstant.Module module)
	{
		// A missing value means enabled, e.g. an unset FILE returns true.
		return getBooleanValue(module.name(), true);
	}
}
