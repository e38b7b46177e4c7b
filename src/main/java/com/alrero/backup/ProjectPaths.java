/*
 * Resolves a named folder below a home folder without creating it or checking that it exists; a
 * null home yields the name alone as a relative path.
 */
package com.alrero.backup;

import java.io.File;

/**
 * Folders under an application home.
 */
public final class ProjectPaths
{
	private ProjectPaths()
	{
	}

	/**
	 * The named subfolder of the home folder, e.g. home/system.
	 */
	public static File getSubFolder(File home, String name)
	{
		return new File(home, name);
	}
}
