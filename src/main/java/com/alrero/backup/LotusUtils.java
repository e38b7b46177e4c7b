package com.alrero.backup;

import com.ixdaria.AlreRo.ui.backup.RefreshListener;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public class LotusUtils implements ListenerNotifier
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public LotusUtils()
	{
	}

	public static void logRunning(String paramString)
	{
		print(new StringBuffer("[Lotus] RUNNING : ").append(paramString).toString(), false);
	}

	public static void log(String paramString)
	{
		print(paramString, false);
	}

	/**
	 * Writes to standard output only while LotusBackupManager.DEBUG is set.
	 */
	private static void print(String paramString, boolean paramBoolean)
	{
		if (LotusBackupManager.DEBUG)
			System.out.println(paramString);
	}

	/**
	 * A tag counts as present only when its permission mode is non-empty.
	 */
	private static boolean hasPermission(String paramString)
	{
		String str = com.ixdaria.afc.util.FilePermissionTag.getPermissionMode(paramString);
		if ((str == null) || ("".equals(str)))
			return false;
		return true;
	}

	public static boolean hasRootTag(BackupFile paramBackupFile)
	{
		BackupFile localBackupFile = paramBackupFile;
		return hasPermission(paramBackupFile.getFilePermission());
	}

	public static boolean hasRootTag(DownloadFileSet paramDownloadFileSet)
	{
		DownloadFileSet localDownloadFileSet = paramDownloadFileSet;
		return hasPermission(paramDownloadFileSet.getFilePermission());
	}

	public static boolean isDatabaseFile(BackupFile paramBackupFile)
	{
		BackupFile localBackupFile = paramBackupFile;
		String str;
		// A tagged file that is not a note file counts as a database file; isNoteFile below covers
		// the other tagged case.
		if ((hasPermission(str = paramBackupFile.getFilePermission())) && (!com.ixdaria.afc.util.FilePermissionTag.isNoteFile(str)))
			return true;
		return false;
	}

	/** A backed-up database link: its tag names the path it links to. */
	public static boolean isDatabaseLink(BackupFile paramBackupFile)
	{
		String str = com.ixdaria.afc.util.FilePermissionUtil.getLinkPath(paramBackupFile.getFilePermission());
		return (str != null) && (str.length() > 0);
	}

	public static boolean isNoteFile(BackupFile paramBackupFile)
	{
		BackupFile localBackupFile = paramBackupFile;
		String str;
		if ((hasPermission(str = paramBackupFile.getFilePermission())) && (com.ixdaria.afc.util.FilePermissionTag.isNoteFile(str)))
			return true;
		return false;
	}

	// Returns a path that is neither listed nor existing, numbering the name before its extension
	public static String findAvailablePath(String paramString, ArrayList<String> paramArrayList)
	{
		// The name is split at its last dot, so "a.b.nsf" is tried as "a.b.nsf", then
		// "a.b(1).nsf", then "a.b(2).nsf". A name without a dot gets no extension, as in "log(1)".
		String str1 = PathUtil.getParent(paramString);
		String str2 = PathUtil.getFileName(paramString);
		int i = str2.lastIndexOf(".");
		String str3 = i < 0 ? str2 : str2.substring(0, i);
		String str4 = i < 0 ? "" : str2.substring(i, str2.length());
		// The parent is resolved first, so a file blocking a directory name is numbered around.
		str1 = resolveExistingDir(str1);
		boolean bool = true;
		String str5 = new File(str1, new StringBuffer().append(str3).append(str4).toString()).getAbsolutePath();
		int j = 1;
		do
		{
			// A candidate must be absent from the list and from disk; the counter grows until both
			// hold.
			if ((!paramArrayList.contains(str5)) && (!PathUtil.exists(new File(str5))))
				bool = false;
			if (bool)
				str5 = new File(str1, new StringBuffer().append(str3).append("(").append(j++).append(")").append(str4).toString()).getAbsolutePath();
		}
		while (bool);
		return str5;
	}

	// Rebuilds the directory path, numbering any part that exists but is not a directory
	private static String resolveExistingDir(String paramString)
	{
		boolean bool;
		String str2;
		// A trailing separator is stripped, the rest is resolved, and the separator is put back.
		if (bool = paramString.endsWith(File.separator))
			str2 = paramString.substring(0, paramString.length() - File.separator.length());
		else
			str2 = paramString;
		if (bool)
			return new StringBuffer().append(resolveExistingDir(str2)).append(File.separator).toString();
		String str1 = str2;
		int i = 1;
		while (true)
		{
			// A missing path has its parent resolved recursively. The result is checked again only
			// if the parent changed.
			if (!PathUtil.exists(new File(str1)))
			{
				String str3 = PathUtil.getParent(str1);
				String str4 = resolveExistingDir(PathUtil.getParent(str1));
				str1 = new StringBuffer().append(str4).append(File.separator).append(PathUtil.getLastSegment(str1)).toString();
				if (!str4.equals(str3))
					continue;
			}
			else if (!PathUtil.isDirectory(new File(str1)))
			{
				// Numbering always starts from the unnumbered path, so "/d/x" as a file is tried
				// as "/d/x(1)", then "/d/x(2)", never "/d/x(1)(1)".
				str1 = new StringBuffer().append(str2).append("(").append(i++).append(")").toString();
				continue;
			}
			return str1;
		}
	}

	/**
	 * True for a path with no parent, which setRootTag treats as the backup root.
	 */
	static boolean isBlank(String paramString)
	{
		String str = PathUtil.getParent(paramString);
		if ((str == null) || ("".equals(str)))
			return true;
		return false;
	}

	public void notifyListeners()
	{
		Iterator<EventListener> localIterator = this.listeners.iterator();
		while (localIterator.hasNext())
		{
			// Every registered listener must be a RefreshListener, or this cast throws
			// ClassCastException.
			RefreshListener localListener = (RefreshListener)localIterator.next();
			localListener.refresh();
		}
	}

	public void addListener(EventListener paramEventListener)
	{
		this.listeners.add(paramEventListener);
	}
}
