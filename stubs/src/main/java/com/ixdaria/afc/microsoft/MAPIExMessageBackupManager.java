package com.ixdaria.afc.microsoft;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the Exchange mailbox (MAPI, native) backup manager of a Windows host. The message
 * store is a folder of this machine (the setting {@code com.ixdaria.afc.microsoft.mapi.dir}): each
 * of its folders a mailbox, their folders the mail folders, each file in them a message whose name
 * is its mail ID. Paths are relative to the store ("Mailbox1/Inbox"). The store is one mounted
 * database and holds no public folders, so no database or public folder is reported not active;
 * no version counts as a DAG version. COM needs no set-up here. A restore writes the messages back
 * into the folders of the store, in place or under another mailbox/folder path.
 */
public class MAPIExMessageBackupManager
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.microsoft.mapi.debug");

	private final File store;

	/** The manager of the message store in the folder store. */
	public MAPIExMessageBackupManager(File store)
	{
		this.store = store;
	}

	public static boolean isDAGVersion(String version)
	{
		return false;
	}

	/** Whether the path is an Exchange public folder: never in this store. */
	public static boolean isPublicFolder(String path, boolean isDir)
	{
		return false;
	}

	private static MSExMessageExpt unavailable()
	{
		return new MSExMessageExpt("The Exchange MAPI library is unavailable on this platform");
	}

	public void initThreadCOM() { }
	public void termThreadCOM() { }
	public ArrayList getNonActiveDatabases() { return new ArrayList(); }
	public ArrayList getUnknownStatusDatabases() { return new ArrayList(); }
	public ArrayList getNonActivePublicFolder() { return new ArrayList(); }

	/** The sub-folders of a folder of the store ("" for its mailboxes), in name order; none when it is not a folder. */
	public String[] listFolders(String path)
	{
		return list(path, true);
	}

	/** The mail IDs of the messages of a folder of the store, in name order. */
	public String[] listMessages(String path)
	{
		return list(path, false);
	}

	private String[] list(String path, boolean folders)
	{
		File[] children = new File(store, path).listFiles();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; children != null && i < children.length; i++)
			if (children[i].isDirectory() == folders)
				names.add(children[i].getName());
		String[] a = names.toArray(new String[0]);
		Arrays.sort(a);
		return a;
	}

	/** Saves the message mailKey of a folder as destDir/destFileName; the path of the saved file. */
	public String saveToMessage(String folderPath, String mailKey, String destDir, String destFileName)
	{
		File msg = new File(new File(store, folderPath), mailKey), out = new File(destDir, destFileName);
		if (!msg.isFile())
			throw new MSExMessageExpt("Message not found: " + folderPath + File.separator + mailKey);
		if (out.exists())
			throw new MSExMessageExpt.StgFileAlreadyExistsExpt("File already exists: " + out.getPath());
		try
		{
			out.getParentFile().mkdirs();
			Files.copy(msg.toPath(), out.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		catch (IOException e)
		{
			throw new MSExMessageExpt(e.getMessage(), e);
		}
		return out.getPath();
	}

	/** Checks that the mail item of a backup file (its folder path, its mail ID) is still in the store; a folder has none. */
	public void loadMailProperties(Object backupFile) throws FileNotFoundException
	{
		com.ixdaria.afc.bfs.BackupFile bf = (com.ixdaria.afc.bfs.BackupFile) backupFile;
		File folder = new File(store, bf.getFullPath()).getParentFile();
		if (!bf.isDir() && !new File(folder, String.valueOf(bf.getExMailId())).isFile())
			throw new FileNotFoundException(bf.getFullPath());
	}

	/** The Exchange version the store stands for: the setting com.ixdaria.afc.microsoft.mapi.version ("" if unset). */
	public String getBSetVersion() { return System.getProperty("com.ixdaria.afc.microsoft.mapi.version", ""); }
	public boolean isDAGType() { return isDAGVersion(getBSetVersion()); }
	/** The store path a backed-up mail path is restored to: the same path (mailbox, folders, item). */
	public String getRestorePath(String path, String extType) { return path; }
	public boolean isFolderExist(String path) { return folder(path).isDirectory(); }
	public boolean isMessageExist(String folderPath, String mailId) { return new File(folder(folderPath), mailId).isFile(); }
	public void mkdirs(String path, String extType) { folder(path).mkdirs(); }
	public void createPublicFolder(MAPINodes.PublicFolderNode node) { throw unavailable(); }
	public void setPublicFolderSecurityDescriptor(MAPINodes.PublicFolderNode node) { throw unavailable(); }

	/** Writes the message file into the folder mailDir (made if missing) of the store as the message mailId, keeping its time. */
	public void restoreMessage(String mailDir, String file, String from, String to, String properties, String mailId)
	{
		File dir = folder(mailDir);
		try
		{
			dir.mkdirs();
			Files.copy(new File(file).toPath(), new File(dir, mailId).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		catch (IOException e)
		{
			throw new MSExMessageExpt(e.getMessage(), e);
		}
	}

	/** The folder of a store path; its mailbox (first name) must be in the store. */
	private File folder(String path)
	{
		String mailbox = path.replace('\\', '/').replaceAll("^/+", "").split("/")[0];
		if (!new File(store, mailbox).isDirectory())
			throw new MSExMessageExpt.UserNotFoundExpt("Mailbox not found: " + mailbox);
		return new File(store, path);
	}
}
