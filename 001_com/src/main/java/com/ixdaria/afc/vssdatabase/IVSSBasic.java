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

		/** The node's path in the selection tree of the backup set. */
		String getSelectionPath();

		String getDisplayPath();

		/** The node described as XML (kept with a database's backup for its restore). */
		String generateXML();
	}

	/**
	 * The callbacks of a backup (selection, file conversion, working folder) that the native VSS
	 * library calls; the Java side only hands the object over.
	 */
	interface BackupOption
	{
	}

	/** The callbacks of a restore that the native VSS library calls. */
	interface RestoreOption
	{
	}
}
