/*
 * A checked failure of a VSS application backup or restore. The nested subclasses let callers tell
 * a missing module from a library that cannot be loaded, while still catching the base type.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * A VSS application (database) backup or restore cannot run; the nested kinds tell the causes
 * apart.
 */
public class VSSDatabaseExpt extends Exception
{
	public VSSDatabaseExpt(String msg)
	{
		super(msg);
	}

	/** The application module is not installed on this computer. */
	public static class ModuleNotInstalled extends VSSDatabaseExpt
	{
		public ModuleNotInstalled(String msg)
		{
			super(msg);
		}
	}

	/** The application's native backup library cannot be loaded. */
	public static class UnableToLoadLibrary extends VSSDatabaseExpt
	{
		public UnableToLoadLibrary(String msg)
		{
			super(msg);
		}
	}
}
