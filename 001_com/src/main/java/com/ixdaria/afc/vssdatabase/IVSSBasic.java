package com.ixdaria.afc.vssdatabase;

/**
 * The tree of components a VSS writer offers for backup.
 */
public interface IVSSBasic
{
	/** A component of the tree: its type (an ext type) and its name. */
	interface Node
	{
		String getType();

		String getName();
	}
}
