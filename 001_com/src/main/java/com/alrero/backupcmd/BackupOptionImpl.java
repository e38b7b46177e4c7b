package com.alrero.backupcmd;

import com.ixdaria.afc.vssdatabase.IVSSBasic;

/**
 * The backup options of an Exchange backup set as handed to the VSS library: the set itself,
 * which answers its selection questions.
 */
final class BackupOptionImpl implements IVSSBasic.BackupOption
{
	private final ExchangeBackupSet set;

	BackupOptionImpl(ExchangeBackupSet set)
	{
		this.set = set;
	}

	final ExchangeBackupSet getSet()
	{
		return set;
	}
}
