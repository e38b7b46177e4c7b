/*
 * Contract for settings groups that carry applied policy values and can be turned into a settings
 * key.
 */
package com.ixdaria.obx.cxp.cpf.policy.values;

import com.ixdaria.afc.cxp.Key;

/**
 * Settings of a policy value group: the values a policy applies to them, and the settings as a Key.
 */
public interface AbstractSettings
{
	AppliedValueSettings getAppliedValueSettings();

	void setAppliedValueSettings(AppliedValueSettings vs);

	Key convert2Key();
}
