/*
 * Wraps one relative path as an item of the backup file system; the path is fixed at construction
 * and cannot be overridden by subclasses.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * An item of the cloud backup file system, named by its path relative to the backup set's root.
 */
public class CloudItem
{
	private final String relPath;

	public CloudItem(String sRelPath)
	{
		this.relPath = sRelPath;
	}

	public final String getRelPath()
	{
		return relPath;
	}

	@Override
	public String toString()
	{
		// Prints the runtime class's simple name, so for the path "docs/a.txt" a plain item shows
		// "CloudItem[docs/a.txt]".
		return getClass().getSimpleName() + "[" + relPath + "]";
	}
}
