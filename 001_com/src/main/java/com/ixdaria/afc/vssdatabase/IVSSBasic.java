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
		/** The writer offers a component: true when the backup takes it. */
		boolean selectNode(String componentPath);

		/** The folder the writer's files of a component go to ("" for the working folder itself). */
		String getWorkingPath(String subDir);

		/** DATABASE=0, COPY=1, LOG=2, DIFFERENTIAL=3. */
		int getBackupType();

		/** A file of a component (range: the changed part of a differential file; "" for the whole file). */
		void convertFileToBackupFile(String componentPath, String displayComponentName, String fileName, String range, String metadataName,
			boolean createDirectory);

		/** The stamp of the component's previous backup ("" when there is none). */
		String getBackupStamp(String componentPath);
	}

	/** The callbacks of a restore that the native VSS library calls. */
	interface RestoreOption
	{
		/** The component is in the restore. */
		boolean selectNode(String componentPath);

		/** The folder a restored file of the writer goes to ("" for the restore folder itself). */
		String getRestorePath(String restorePath);

		/** The target of a component's file (fileName "*" for all its files). */
		String resolvePath(String componentPath, String fileName);

		boolean isSkipped();

		boolean isAborted();
	}
}
