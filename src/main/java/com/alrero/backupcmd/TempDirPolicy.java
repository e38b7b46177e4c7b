/*
 * Holds one flag read from a system property when the class is first loaded, so setting the
 * property later changes nothing.
 */
package com.alrero.backupcmd;

/**
 * Where restores keep their temporary files: with the system property
 * "com.ixdaria.obc.restore.useSystemTempDir" set to true, always in the system temporary
 * directory, otherwise in the backup set's temporary directory when it exists.
 */
public final class TempDirPolicy
{
	public static final boolean useSystemTempDir = Boolean.getBoolean("com.ixdaria.obc.restore.useSystemTempDir");

	private TempDirPolicy()
	{
	}
}
