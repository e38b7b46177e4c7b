/*
 * Records each included full path once, so a filter can tell a first inclusion from a repeat.
 */
package com.ixdaria.afc.bfs.cloud;

import java.util.HashSet;

/**
 * The full paths a CloudFileFilter has included so far.
 */
public class FileSet
{
	private final HashSet<String> paths = new HashSet<String>();

	public FileSet()
	{
	}

	/** True when the path was not in the set yet (it is now). */
	boolean add(String path)
	{
		// HashSet.add returns false for a path that is already present and leaves the set
		// unchanged.
		return paths.add(path);
	}
}
