package com.ixdaria.afc.microsoft;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Stand-in for the node tree of the Exchange mailbox (MAPI, native) backup: the public folder
 * node a restore rebuilds, and the display form of a stored mail path. The native name lookup is
 * missing here, so a path is shown as stored, a mail item under its subject.
 */
public class MAPINodes
{
	/**
	 * The display path of a stored folder path. The context (settings or root) and the manager
	 * serve the native name lookup, which this platform lacks.
	 */
	public static String getDisplayPath(String path, Object context, MAPIExMessageBackupManager manager)
	{
		return path;
	}

	/**
	 * The display path of a stored mail item: its folder followed by the mail subject, e.g.
	 * "Inbox\0001A2B3" with subject "Hello" gives "Inbox\Hello". With no subject the stored path
	 * is shown.
	 */
	public static String getDisplayPath(String path, String subject, Object context, MAPIExMessageBackupManager manager)
	{
		if (path == null || subject == null || subject.length() == 0)
		{
			return path;
		}
		int i = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
		return i < 0 ? subject : path.substring(0, i + 1) + subject;
	}

	/**
	 * A public folder: the server holding it, its path, type and display name, and the properties
	 * kept with its backup (ServerName, DisplayName, EntryID, SecurityDescriptor, one
	 * {@code name=value} a line).
	 */
	public static class PublicFolderNode
	{
		private String serverName;
		private final String path;
		private final String type;
		private String entryId;
		private final long size;
		private String displayName;
		private final int childCount;
		private String securityDescriptor;

		public PublicFolderNode(String serverName, String path, String type, String entryId, long size, String displayName,
			int childCount, String securityDescriptor)
		{
			this.serverName = serverName;
			this.path = path;
			this.type = type;
			this.entryId = entryId;
			this.size = size;
			this.displayName = displayName;
			this.childCount = childCount;
			this.securityDescriptor = securityDescriptor;
		}

		/** Takes the values kept with the folder's backup; a property that is missing keeps its value. */
		public void parsePropertiesString(String s) throws IOException
		{
			if (s == null)
			{
				return;
			}
			Properties p = new Properties();
			p.load(new StringReader(s));
			serverName = p.getProperty("ServerName", serverName);
			displayName = p.getProperty("DisplayName", displayName);
			entryId = p.getProperty("EntryID", entryId);
			securityDescriptor = p.getProperty("SecurityDescriptor", securityDescriptor);
		}

		public String getServerName() { return serverName; }
		public String getPath() { return path; }
		public String getType() { return type; }
		public String getEntryId() { return entryId; }
		public long getSize() { return size; }
		public String getDisplayName() { return displayName; }
		public int getChildCount() { return childCount; }
		public String getSecurityDescriptor() { return securityDescriptor; }
	}
}
