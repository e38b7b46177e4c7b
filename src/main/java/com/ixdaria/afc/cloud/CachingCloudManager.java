/*
 * Storage manager base that adds a fixed cache location for folder listings to what CloudManager
 * provides.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;

import java.io.File;

/**
 * A storage manager that keeps folder listings of its storage in a local cache folder (under its
 * temporary folder), so they can be listed again without asking the service.
 */
public abstract class CachingCloudManager extends CloudManager
{
	protected CachingCloudManager(File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables)
	{
		super(tempDir, fileCacheFactory, settings, closeables);
	}

	/**
	 * Where the cached listings are kept.
	 */
	public File getCacheFolder()
	{
		// Builds a new File under getTempDir() on each call and creates nothing on disk, so
		// callers must make the folder before writing to it.
		return new File(getTempDir(), "cache");
	}
}
