/*
 * Pairs a block-file folder with a flag to drop its cached copy, both fixed at construction.
 */
package com.ixdaria.afc.cloud;

/**
 * Where the segments of a source are read from: the folder of its block files, and whether the
 * cached copy of a block is dropped and read again.
 */
public class SegmentSourceInfo
{
	private final String path;
	private final boolean clearCache;

	public SegmentSourceInfo(String path, boolean clearCache)
	{
		this.path = path;
		this.clearCache = clearCache;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isClearCache()
	{
		return clearCache;
	}
}
