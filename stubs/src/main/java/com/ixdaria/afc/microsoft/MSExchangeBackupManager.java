package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.afc.vssdatabase.VSSNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the Exchange Server backup manager of a Windows Exchange host (its VSS writer, ESE
 * and management interfaces). The server's world is the folder the setting
 * {@code com.ixdaria.afc.vssdatabase.exchange.dir} names: each folder a storage group, each of its
 * folders a database with its .edb file and logs (a "Public" database is a public folder one);
 * its version is the setting {@code com.ixdaria.afc.microsoft.exchange.version}. Without the
 * folder, Exchange is not installed. Mounting and moving work on those folders.
 */
public class MSExchangeBackupManager extends VSSDatabaseManager
{
	public static boolean DEBUG = Boolean.getBoolean("com.ixdaria.afc.microsoft.exchange.debug");

	private static final String NOT_INSTALLED = "Microsoft Exchange Server is not installed on this platform";

	private static File home()
	{
		String dir = System.getProperty("com.ixdaria.afc.vssdatabase.exchange.dir");
		return dir == null ? null : new File(dir);
	}

	private MSExchangeBackupManager()
	{
		super("Microsoft Exchange Server", System.getProperty("com.ixdaria.afc.microsoft.exchange.version", ""), "exchange");
		loadDLL();
	}

	/** A version with database availability groups (2010 and later, major version 14+). */
	public static boolean isDAGVersion(String version)
	{
		return major(version) >= 14;
	}

	/** A version backed up through its VSS writer (2007 and later, major version 8+). */
	public static boolean isExchangeVSSType(String version)
	{
		return major(version) >= 8;
	}

	private static int major(String version)
	{
		try { return version == null ? -1 : Integer.parseInt(version.trim().split("\\.")[0]); }
		catch (NumberFormatException e) { return -1; }
	}

	/** A backed-up folder that holds an Exchange database: a path two levels deep (storage group\database). */
	public static boolean isDatabaseDir(String version, String path, boolean virtual)
	{
		String p = path.startsWith("\\") ? path.substring(1) : path;
		return p.split("[\\\\/]").length == 2;
	}

	/** The path depth of the databases in a job's list (storage group\database), as isDatabaseDir takes them. */
	public static int getDatabaseLevel(String jobId)
	{
		return 2;
	}

	/** A mailbox or public folder database (as opposed to a storage group or a log). */
	public static boolean isDatabaseType(String extType)
	{
		return "MAILBOX_DATABASE_TYPE".equals(extType) || "PUBLIC_FOLDER_DATABASE_TYPE".equals(extType);
	}

	public static MSExchangeBackupManager getInstance(String pluginGUID, String backupSetID)
		throws MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeNotInstalled,
		MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		File home = home();
		if (home == null || !home.isDirectory()) throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
		return new MSExchangeBackupManager();
	}

	public static String getExchangeDisplayName(String backupSetID)
	{
		return "Microsoft Exchange Server";
	}

	public static String getProductName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		if (home() == null) throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
		return "Microsoft Exchange Server";
	}

	public static String getFullVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		if (home() == null) throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
		return System.getProperty("com.ixdaria.afc.microsoft.exchange.version", "");
	}

	/** The ext type of a path: storage group at the top, database below it, its files below that. */
	public static String getUploadType(String backupSetID, String vssType, boolean isSupportUploadResume)
	{
		String p = vssType.startsWith("\\") ? vssType.substring(1) : vssType;
		int depth = p.split("[\\\\/]").length;
		if (depth == 1) return "STORAGE_GROUP_TYPE";
		if (depth == 2) return p.toLowerCase().contains("public") ? "PUBLIC_FOLDER_DATABASE_TYPE" : "MAILBOX_DATABASE_TYPE";
		return "";
	}

	public void addShadowBackupNode(String sComponentPath, String sNodePath, String sExtType)
	{
		String path = sNodePath.startsWith("\\") ? sNodePath.substring(1) : sNodePath;
		int cut = path.indexOf('\\');
		if (cut < 0) return;  // files directly in the top folder belong to no database
		String group = path.substring(0, cut);
		if (list("").stream().noneMatch(n -> ((VSSNode) n).getPath().equals(group)))
			addNode("", new VSSNode("STORAGE_GROUP_TYPE", group, group, ""));
		addNode(group, new VSSNode(getUploadType("", path, true), path.substring(cut + 1), path, sExtType));
	}

	public void addBackupComponent(String sComponentPath, String sNodePath, String sExtType)
	{
		backupNodes.put(sComponentPath, new VSSNode(getUploadType("", sComponentPath, true), sNodePath, sComponentPath, sExtType));
	}

	protected IVSSBasic.Node resolveNode(IVSSBasic.Node node)
	{
		return node;
	}

	public String getUploadType(String sBackupPath, boolean isVirtual)
	{
		return getUploadType("", sBackupPath, isVirtual);
	}

	protected void onEvent(VSSNode event)
	{
	}

	public void renew(String pluginGUID, String backupSetID) { renew("Microsoft Exchange Server", version, "exchange"); }

	public boolean isDAGType() { return isDAGVersion(version); }

	public String getComponentServerName(String database)
	{
		try { return java.net.InetAddress.getLocalHost().getHostName(); }
		catch (java.net.UnknownHostException e) { return "localhost"; }
	}

	/** The databases of the storage groups (their folder is the GUID and the name, its .edb file and logs are in it). */
	private ArrayList databases(boolean publicFolders)
	{
		ArrayList result = new ArrayList();
		String host = getComponentServerName("");
		for (Iterator g = list("").iterator(); g.hasNext(); )
			for (Iterator d = list(((VSSNode) g.next()).getPath()).iterator(); d.hasNext(); )
			{
				VSSNode n = (VSSNode) d.next();
				if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(n.getType()) != publicFolders) continue;
				File dir = folder(n.getPath());
				result.add(new MSExchangePSManager.MailboxDatabaseNode(n.getPath(), n.getName(), n.getType(),
					new File(dir, n.getName() + ".edb").getPath(), dir.getPath(), host, n.getPath(), true));
			}
		return result;
	}

	/** The storage groups (their folder is the GUID and the name; the logs are in the database folders). */
	public ArrayList getStorageGroup()
	{
		ArrayList result = new ArrayList();
		for (Iterator g = list("").iterator(); g.hasNext(); )
		{
			VSSNode n = (VSSNode) g.next();
			result.add(new MSExchangePSManager.StorageGroupNode(n.getPath(), n.getName(), folder(n.getPath()).getPath(), folder(n.getPath()).getPath()));
		}
		return result;
	}

	public ArrayList getMailBoxDatabases() { return databases(false); }
	public ArrayList getPublicFolderDatabases() { return databases(true); }
	public ArrayList getActiveDatabase() { return databases(false); }
	public ArrayList getNonActiveDatabase() { return new ArrayList(); }
	public ArrayList getUnknownStatusDatabase() { return new ArrayList(); }
	public ArrayList getActivePublicFolderDatabases() { return databases(true); }
	public ArrayList getNonActivePublicFolderDatabases() { return new ArrayList(); }

	private static File folder(String path)
	{
		return new File(home(), path.replace('\\', File.separatorChar));
	}

	public void CreateStorageGroup(String name, String systemPath, String logPath, boolean recovery) { folder(name).mkdirs(); renew("", ""); }
	public void CreateMailboxDataBase(String name, String edbPath, String logPath, String storageGroup, boolean recovery) { folder(storageGroup + "\\" + name).mkdirs(); renew("", ""); }
	public void CreatePublicFolderDatabase(String name, String edbPath, String logPath, String storageGroup) { folder(storageGroup + "\\" + name).mkdirs(); renew("", ""); }
	public void renameInstance(String guid, String newName, String type) { folder(guid).renameTo(new File(folder(guid).getParentFile(), newName)); renew("", ""); }
	public void moveStorageGroupPath(String guid, String systemPath, String logPath) { }
	public void moveDatabasePath(String storageGroup, String database, String edbPath, String logPath) { }
	public void dismountDatabase(String guid, boolean publicFolder) { }
	public void mountDatabase(String name) { }
	public void suspendDatabase(String copyName) { }
	public void resumeDatabase(String copyName) { }
}
