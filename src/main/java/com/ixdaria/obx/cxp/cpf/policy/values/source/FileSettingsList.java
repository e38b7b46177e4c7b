/*
 * A policy values key that only names itself: it hands its class's full name to
 * AbstractValueSettings, where all its behaviour lives.
 */
package com.ixdaria.obx.cxp.cpf.policy.values.source;

import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings;

/**
 * The source values a policy gives the backup sets of a type (its "Key" value): in its "default"
 * sub-key the selected and deselected sources, with the mode they take in a set.
 */
public class FileSettingsList extends AbstractValueSettings
{
	public FileSettingsList()
	{
		super(FileSettingsList.class.getName());
	}
}
