/*
 * Describes the component tree of a VSS writer and the callbacks the native library uses during
 * backup and restore. Node carries a component's type, path and name and writes them as an escaped
 * XML element. ComponentNode adds the servers that own the component. BackupOption and
 * RestoreOption are the questions the library asks while it works through the components.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * The tree of components a VSS writer offers for backup.
 */
public interface IVSSBasic
{
	/** A node of the tree: its type (an ext type), its path in the selection tree and its name. */
	class Node
	{
		protected String type;
		protected String name;
		protected String path;

		/**
		 * Takes the path before the name; VSSNode's constructor takes them the other way round and
		 * swaps them.
		 */
		public Node(String type, String path, String name)
		{
			this.type = type;
			this.path = path;
			this.name = name;
		}

		public String getType()
		{
			return type;
		}

		public String getName()
		{
			return name;
		}

		/** The node's path in the selection tree of the backup set. */
		public String getSelectionPath()
		{
			return path;
		}

		/**
		 * Same as the selection path here.
		 */
		public String getDisplayPath()
		{
			return path;
		}

		/** The node described as XML (kept with a database's backup for its restore). */
		public String generateXML()
		{
			return "<Node type=\"" + xml(type) + "\" name=\"" + xml(name) + "\" path=\"" + xml(path) + "\"/>";
		}

		protected static String xml(String s)
		{
			// The ampersand is replaced first so the entities added after it are not escaped
			// again: A&B "x" becomes A&amp;B &quot;x&quot;. Null becomes an empty attribute.
			return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/** A component a writer offers (a database): the servers that own it go into its description. */
	class ComponentNode extends Node
	{
		/**
		 * Never null: it starts empty and the setter turns null into "", which VSSNode.generateXML
		 * relies on when it checks the length.
		 */
		protected String ownerServers = "";

		public ComponentNode(String type, String path, String name)
		{
			super(type, path, name);
		}

		public void setOwnerServers(String ownerServers)
		{
			this.ownerServers = ownerServers == null ? "" : ownerServers;
		}

		public String getOwnerServers()
		{
			return ownerServers;
		}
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
