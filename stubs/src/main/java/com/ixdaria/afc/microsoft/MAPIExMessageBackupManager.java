package com.ixdaria.afc.microsoft;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Stand-in for the Exchange mailbox (MAPI, native) backup manager of a Windows host. No Exchange
 * server is reachable on this platform, so no version counts as a DAG version, no path is a public
 * folder, and no manager object can be made (its members report the MAPI library unavailable).
 */
public class MAPIExMessageBackupManager
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.microsoft.mapi.debug");

	private MAPIExMessageBackupManager()
	{
	}

	public static boolean isDAGVersion(String version)
	{
		return false;
	}

	/** Whether the path is an Exchange public folder: never on this platform. */
	public static boolean isPublicFolder(String path, boolean isDir)
	{
		return false;
	}

	private static MSExMessageExpt unavailable()
	{
		return new MSExMessageExpt("The Exchange MAPI library is unavailable on this platform");
	}

	public void initThreadCOM() { throw unavailable(); }
	public void termThreadCOM() { throw unavailable(); }
	public String getBSetVersion() { throw unavailable(); }
	public boolean isDAGType() { throw unavailable(); }
	public ArrayList getNonActiveDatabases() { throw unavailable(); }
	public ArrayList getUnknownStatusDatabases() { throw unavailable(); }
	public ArrayList getNonActivePublicFolder() { throw unavailable(); }
	public String saveToMessage(String folderPath, String mailKey, String destDir, String destFileName) { throw unavailable(); }
	public void loadMailProperties(Object backupFile) throws FileNotFoundException { throw unavailable(); }
	public String getRestorePath(String path, String extType) { throw unavailable(); }
	public boolean isFolderExist(String path) { throw unavailable(); }
	public boolean isMessageExist(String folderPath, String mailId) { throw unavailable(); }
	public void mkdirs(String path, String extType) { throw unavailable(); }
	public void createPublicFolder(MAPINodes.PublicFolderNode node) { throw unavailable(); }
	public void setPublicFolderSecurityDescriptor(MAPINodes.PublicFolderNode node) { throw unavailable(); }
	public void restoreMessage(String mailDir, String file, String from, String to, String properties, String mailId) { throw unavailable(); }
}
