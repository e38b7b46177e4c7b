/*
 * An immutable pair of destination folder and overwrite flag, set once in the constructor and only
 * read afterwards.
 */
package com.ixdaria.obcs;

/**
 * Where a VM is migrated to: a folder of its host's datastore ("" for the top), and whether a VM
 * of the same name already there may be overwritten.
 */
public final class MigrateTarget
{
	private final String destination;
	private final boolean overwrite;

	public MigrateTarget(String destination, boolean overwrite)
	{
		this.destination = destination;
		this.overwrite = overwrite;
	}

	public String getDestination()
	{
		return destination;
	}

	public boolean isOverwrite()
	{
		return overwrite;
	}
}
