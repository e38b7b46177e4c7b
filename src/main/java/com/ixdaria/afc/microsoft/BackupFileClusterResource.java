/*
 * Wraps a restore-listing entry in its own type. copy is overridden to return this subclass again,
 * so a copied entry stays a cluster resource.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * An entry of a restore listing that stands for a resource of a Windows failover cluster: the
 * listed entry, kept apart so that it is restored through the cluster.
 */
public class BackupFileClusterResource extends RestoreFile
{
	public BackupFileClusterResource(RestoreFile entry)
	{
		super(entry);
	}

	@Override
	public Object copy()
	{
		return new BackupFileClusterResource(this);
	}
}
