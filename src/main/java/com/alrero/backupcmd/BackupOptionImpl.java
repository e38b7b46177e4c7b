/*
 * Adapts a backup set to the VSS library's option interface by passing each question straight to
 * the set.
 */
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

	public boolean selectNode(String componentPath)
	{
		// The set decides whether the component at this path is part of the backup.
		return set.checkSelection(componentPath);
	}

	public String getWorkingPath(String subDir)
	{
		return set.getWorkingDir(subDir);
	}

	public int getBackupType()
	{
		return set.getBackupType();
	}

	public void convertFileToBackupFile(String componentPath, String displayComponentName, String fileName, String range, String metadataName,
		boolean createDirectory)
	{
		// Only the component path, display name and file name are passed to the set.
		set.convertFileToBackupFile(componentPath, displayComponentName, fileName);
	}

	/** Exchange keeps no stamp of a component's previous backup. */
	public String getBackupStamp(String componentPath)
	{
		return "";
	}
}
