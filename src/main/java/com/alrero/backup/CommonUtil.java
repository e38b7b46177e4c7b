/*
 * Joins a folder and an entry name into a File.
 */
package com.alrero.backup;

import java.io.File;

/** Small path helpers of the client tasks. */
public final class CommonUtil
{
	private CommonUtil()
	{
	}

	/** The entry of this name inside the folder. */
	public static File getSubPath(File dir, String name)
	{
		return new File(dir, name);
	}
}
