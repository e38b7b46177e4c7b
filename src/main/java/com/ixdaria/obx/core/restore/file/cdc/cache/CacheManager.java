/*
 * Maps each source id to one cache file in a single folder.
 */
package com.ixdaria.obx.core.restore.file.cdc.cache;

import java.io.File;

/**
 * The cache of sources a restore reads more than once (shared data blocks): one file per source
 * in a folder.
 */
public class CacheManager
{
	private final File dir;

	public CacheManager(File dir)
	{
		this.dir = dir;
	}

	/** The cache entry of the source with this id (name and isFile only describe it). */
	public CacheEntry getEntry(String id, String name, boolean isFile)
	{
		// Every character other than a letter, digit, dot, underscore or dash becomes "_", so id
		// "a/b:c" uses file "a_b_c". Ids that differ only in such characters share an entry.
		return new CacheEntry(new File(dir, id.replaceAll("[^A-Za-z0-9._-]", "_")));
	}
}
