/*
 * Exposes CloudConstants.debugEnabled to every implementer as constants; DEBUG and debugEnabled
 * always hold the same value.
 */
package com.ixdaria.afc.cloud;

/**
 * Common type of what a cloud folder listing or cloud service is made of (iterators, indexes,
 * settings that travel with them).
 */
public interface FolderEntry
{
	public static final boolean DEBUG = CloudConstants.debugEnabled;

	/** The same flag under the name the file index caches read. */
	public static final boolean debugEnabled = DEBUG;
}
