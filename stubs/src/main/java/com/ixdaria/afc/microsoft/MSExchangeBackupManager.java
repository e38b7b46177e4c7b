package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.InvalidPlatformException;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the Exchange Server backup manager (VSS / ESE native APIs on a Windows Exchange
 * host). No Exchange server is reachable on this platform: getInstance and the version queries
 * report it as not installed, so no manager object exists, and no version counts as a DAG or VSS
 * version here.
 */
public class MSExchangeBackupManager
{
	public static boolean DEBUG = Boolean.getBoolean("com.ixdaria.afc.microsoft.exchange.debug");

	private static final String NOT_INSTALLED = "Microsoft Exchange Server is not installed on this platform";

	private MSExchangeBackupManager()
	{
	}

	public static boolean isDAGVersion(String version)
	{
		return false;
	}

	public static boolean isExchangeVSSType(String version)
	{
		return false;
	}

	/** A backed-up folder that holds an Exchange database of the version: none without Exchange on this platform. */
	public static boolean isDatabaseDir(String version, String path, boolean virtual)
	{
		return false;
	}

	/** A mailbox or public folder database (as opposed to a storage group or a log). */
	public static boolean isDatabaseType(String extType)
	{
		return "MAILBOX_DATABASE_TYPE".equals(extType) || "PUBLIC_FOLDER_DATABASE_TYPE".equals(extType);
	}

	/**
	 * @throws MSExchangeExpt.ExchangeNotInstalled always on this platform
	 */
	public static MSExchangeBackupManager getInstance(String pluginGUID, String backupSetID)
		throws MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeNotInstalled,
		MSExchangeExpt.ExchangeVersionMismatch, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
	}

	public static String getExchangeDisplayName(String backupSetID)
	{
		return "Microsoft Exchange Server";
	}

	public static String getProductName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
	}

	public static String getFullVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		throw new MSExchangeExpt.ExchangeNotInstalled(NOT_INSTALLED);
	}

	public static String getUploadType(String backupSetID, String vssType, boolean isSupportUploadResume)
	{
		throw unavailable();
	}

	// The members below belong to a manager object, which getInstance never gives on this platform.

	private static InvalidPlatformException unavailable()
	{
		return new InvalidPlatformException(NOT_INSTALLED);
	}

	public void renew(String pluginGUID, String backupSetID) { throw unavailable(); }
	public String getSelectionPath(String path) { throw unavailable(); }
	public String ShadowPathToVolume(String path) { throw unavailable(); }
	public boolean isDAGType() { throw unavailable(); }
	public String getComponentServerName(String database) { throw unavailable(); }
	public HashMap getBackupComponentList() { throw unavailable(); }
	public void getFileList(String filter, IVSSBasic.BackupOption option) { throw unavailable(); }
	public void saveComponentXML(String xml, VSSDatabaseEvent event) { throw unavailable(); }
	public void saveWriterXML(String xml, VSSDatabaseEvent event) { throw unavailable(); }
	public ArrayList getStorageGroup() { throw unavailable(); }
	public ArrayList getMailBoxDatabases() { throw unavailable(); }
	public ArrayList getPublicFolderDatabases() { throw unavailable(); }
	public ArrayList getActiveDatabase() { throw unavailable(); }
	public ArrayList getNonActiveDatabase() { throw unavailable(); }
	public ArrayList getUnknownStatusDatabase() { throw unavailable(); }
	public ArrayList getActivePublicFolderDatabases() { throw unavailable(); }
	public ArrayList getNonActivePublicFolderDatabases() { throw unavailable(); }
	public void CreateStorageGroup(String name, String systemPath, String logPath, boolean recovery) { throw unavailable(); }
	public void CreateMailboxDataBase(String name, String edbPath, String logPath, String storageGroup, boolean recovery) { throw unavailable(); }
	public void CreatePublicFolderDatabase(String name, String edbPath, String logPath, String storageGroup) { throw unavailable(); }
	public void renameInstance(String guid, String newName, String type) { throw unavailable(); }
	public void moveStorageGroupPath(String guid, String systemPath, String logPath) { throw unavailable(); }
	public void moveDatabasePath(String storageGroup, String database, String edbPath, String logPath) { throw unavailable(); }
	public void dismountDatabase(String guid, boolean publicFolder) { throw unavailable(); }
	public void mountDatabase(String name) { throw unavailable(); }
	public void suspendDatabase(String copyName) { throw unavailable(); }
	public void resumeDatabase(String copyName) { throw unavailable(); }
	public void restore(String fileName, String paramFilePath, String restoreOption, String name,
		IVSSBasic.RestoreOption option, boolean recovery, VSSDatabaseEvent event) { throw unavailable(); }
	public void finishRestore(VSSDatabaseEvent event) { throw unavailable(); }
}
