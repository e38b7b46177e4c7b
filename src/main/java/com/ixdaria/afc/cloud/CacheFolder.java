/*
 * Ties a folder path to the manager that lists it. Subclasses answer whether a cached listing is
 * supported and describe its state.
 */
package com.ixdaria.afc.cloud;

/**
 * One folder of a storage whose listing may be served from a cache; each kind of storage says
 * whether it supports that and describes the cached state.
 */
public abstract class CacheFolder
{
	protected final CloudManager cloudManager;
	protected final String path;

	protected CacheFolder(CloudManager cloudManager, String path)
	{
		this.cloudManager = cloudManager;
		this.path = path;
	}

	public abstract boolean isSupported();

	public abstract String getDetail();

	public final String getPath()
	{
		return path;
	}
}
