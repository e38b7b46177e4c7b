/*
 * Three methods over one downloaded index: a caller reads its version and destinations, then hands
 * it back through release.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;

/**
 * The index of a backup set downloaded from a destination for a job: its version (the job it was
 * opened for), the storages of the destination, and its release (uploaded back when kept).
 */
public interface IndexFile
{
	String getVersion();

	CloudDestinationSet getDestinationSet();

	void release(boolean keep);
}
