/*
 * Adapts an ExchangeBackupSet to the VSS library's RestoreOption callbacks. Node selection,
 * restore folder and file path questions are forwarded to the set, and the set stays reachable
 * through getSet.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.vssdatabase.IVSSBasic;

/**
 * The restore options of an Exchange backup set as handed to the VSS library: the set itself,
 * which answers its selection questions.
 */
final class RestoreOptionImpl implements IVSSBasic.RestoreOption
{
	private final ExchangeBackupSet set;

	RestoreOptionImpl(ExchangeBackupSet set)
	{
		this.set = set;
	}

	final ExchangeBackupSet getSet()
	{
		return set;
	}

	public boolean selectNode(String componentPath)
	{
		return set.checkSelection(componentPath);
	}

	public String getRestorePath(String restorePath)
	{
		return set.getRestoreDir(restorePath);
	}

	public String resolvePath(String componentPath, String fileName)
	{
		return set.resolveFilePath(componentPath, fileName);
	}

	/**
	 * Both this method and isAborted always return false, so the library is never told to skip or
	 * abort through this object.
	 */
	public boolean isSkipped()
	{
		return false;
	}

	public boolean isAborted()
	{
		return false;
	}
}
