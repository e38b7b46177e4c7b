package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Exchange PowerShell manager (Exchange Management Shell on a Windows Exchange
 * host). Only the nodes it reports are here: a storage group or database as the shell lists it.
 * No Exchange shell exists on this platform, so nothing lists them here.
 */
public class MSExchangePSManager
{
	/** A storage group (Exchange 2007 and earlier). */
	public static class StorageGroupNode
	{
		private final String guid;
		private final String name;
		private final String edbFilePath;
		private final String logFolderPath;

		public StorageGroupNode(String guid, String name, String edbFilePath, String logFolderPath)
		{
			this.guid = guid;
			this.name = name;
			this.edbFilePath = edbFilePath;
			this.logFolderPath = logFolderPath;
		}

		public String getGuid()
		{
			return guid;
		}

		public String getName()
		{
			return name;
		}

		/** The folder of the group's system (checkpoint) files. */
		public String getEdbFilePath()
		{
			return edbFilePath;
		}

		public String getLogFolderPath()
		{
			return logFolderPath;
		}
	}

	/** A mailbox or public folder database. */
	public static class MailboxDatabaseNode extends StorageGroupNode
	{
		private final String type;
		private final String servers;
		private final String uploadPath;
		private final boolean mounted;

		/**
		 * @param type MAILBOX_DATABASE_TYPE or PUBLIC_FOLDER_DATABASE_TYPE
		 * @param servers the servers holding a copy, separated by spaces
		 * @param uploadPath the path the database is backed up under
		 */
		public MailboxDatabaseNode(String guid, String name, String type, String edbFilePath, String logFolderPath,
			String servers, String uploadPath, boolean mounted)
		{
			super(guid, name, edbFilePath, logFolderPath);
			this.type = type;
			this.servers = servers;
			this.uploadPath = uploadPath;
			this.mounted = mounted;
		}

		public String getType()
		{
			return type;
		}

		public String getServers()
		{
			return servers;
		}

		public String getUploadPath()
		{
			return uploadPath;
		}

		public boolean isMounted()
		{
			return mounted;
		}
	}
}
