package com.ixdaria.afc.bfs.cloud;

/**
 * Constants of the cloud backup file system.
 */
public interface IConstant
{
	/** A setting of a segment that was not given: the store's default applies. */
	int DEFAULT_VALUE = 0;
}
