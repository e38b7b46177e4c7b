/*
 * Groups static helpers for Lotus backups with a small listener list. Logging prints to standard
 * output only while LotusBackupManager.DEBUG is on. The tag checks read a file's permission tag: a
 * tag counts only when its permission mode is non-empty, and FilePermissionTag.isNoteFile then
 * decides between isNoteFile and isDatabaseFile. findAvailablePath and resolveExistingDir together
 * pick a path that clashes neither with a list of used paths nor with existing files or
 * non-directories.
 */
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

	public static void logRunning(String message)
	{
		print(new StringBuffer("[Lotus] RUNNING : ").append(message).toString(), false);
	}

	public static void log(String message)
	{
		print(message, false);
	}

	private static void print(String message, boolean paramBoolean)
	{
		if (LotusBackupManager.DEBUG)
			System.out.println(message);
	}

	private static boolean hasPermission(String tag)
	{
		// A tag with a null or empty permission mode counts as no tag at all, so isDatabaseFile
		// and isNoteFile both return false for it.
		String mode = com.ixdaria.afc.util.FilePermissionTag.getPermissionMode(tag);
		if ((mode == null) || ("".equals(mode)))
			return false;
		return true;
	}

	public static boolean hasRootTag(BackupFile file)
	{
		return hasPermission(file.getFilePermission());
	}

	public static boolean hasRootTag(DownloadFileSet fileSet)
	{
		return hasPermission(fileSet.getFilePermission());
	}

	public static boolean isDatabaseFile(BackupFile file)
	{
		String tag;
		if ((hasPermission(tag = file.getFilePermission())) && (!com.ixdaria.afc.util.FilePermissionTag.isNoteFile(tag)))
			return true;
		return false;
	}

	/** A backed-up database link: its tag names the path it links to. */
	public static boolean isDatabaseLink(BackupFile file)
	{
		String linkPath = com.ixdaria.afc.util.FilePermissionUtil.getLinkPath(file.getFilePermission());
		return (linkPath != null) && (linkPath.length() > 0);
	}

	public static boolean isNoteFile(BackupFile file)
	{
		String tag;
		if ((hasPermission(tag = file.getFilePermission())) && (com.ixdaria.afc.util.FilePermissionTag.isNoteFile(tag)))
			return true;
		return false;
	}

	// Returns a path that is neither listed nor existing, numbering the name before its extension
	public static String findAvailablePath(String path, ArrayList<String> usedPaths)
	{
		String parentDir = PathUtil.getParent(path);
		String fileName = PathUtil.getFileName(path);
		// The last dot splits name and extension, so a.b.nsf is numbered as a.b(1).nsf, and a name
		// without a dot gets an empty extension.
		int i = fileName.lastIndexOf(".");
		String baseName = i < 0 ? fileName : fileName.substring(0, i);
		String extension = i < 0 ? "" : fileName.substring(i, fileName.length());
		parentDir = resolveExistingDir(parentDir);
		boolean searching = true;
		String candidate = new File(parentDir, new StringBuffer().append(baseName).append(extension).toString()).getAbsolutePath();
		int j = 1;
		// Worked: for /r/a.nsf with /r/a.nsf already used and /r/a(1).nsf on disk, the loop tries
		// a.nsf, then a(1).nsf, then returns /r/a(2).nsf. The counter starts at 1 and only grows,
		// and candidates are absolute paths, so usedPaths must hold absolute paths to match.
		do
		{
			if ((!usedPaths.contains(candidate)) && (!PathUtil.exists(new File(candidate))))
				searching = false;
			if (searching)
				candidate = new File(parentDir, new StringBuffer().append(baseName).append("(").append(j++).append(")").append(extension).toString()).getAbsolutePath();
		}
		while (searching);
		return candidate;
	}

	// Rebuilds the directory path, numbering any part that exists but is not a directory
	private static String resolveExistingDir(String dir)
	{
		boolean hasTrailingSeparator;
		String trimmedDir;
		// A trailing separator is stripped, the rest is resolved recursively, and the separator is
		// put back.
		if (hasTrailingSeparator = dir.endsWith(File.separator))
			trimmedDir = dir.substring(0, dir.length() - File.separator.length());
		else
			trimmedDir = dir;
		if (hasTrailingSeparator)
			return new StringBuffer().append(resolveExistingDir(trimmedDir)).append(File.separator).toString();
		String resolvedDir = trimmedDir;
		int i = 1;
		while (true)
		{
			// A missing path has its parent resolved first; if that parent changed, the rebuilt
			// path is checked again, otherwise the missing path is accepted as is.
			if (!PathUtil.exists(new File(resolvedDir)))
			{
				String parentDir = PathUtil.getParent(resolvedDir);
				String resolvedParent = resolveExistingDir(PathUtil.getParent(resolvedDir));
				resolvedDir = new StringBuffer().append(resolvedParent).append(File.separator).append(PathUtil.getLastSegment(resolvedDir)).toString();
				if (!resolvedParent.equals(parentDir))
					continue;
			}
			else if (!PathUtil.isDirectory(new File(resolvedDir)))
			{
				// An existing non-directory gets a counter on the original name, e.g. /r/x is
				// tried as /r/x(1), /r/x(2) and so on until one is missing or is a directory.
				resolvedDir = new StringBuffer().append(trimmedDir).append("(").append(i++).append(")").toString();
				continue;
			}
			return resolvedDir;
		}
	}

	static boolean isBlank(String path)
	{
		// Blank here means the path has a null or empty parent, that is, it sits at the top level.
		String parentDir = PathUtil.getParent(path);
		if ((parentDir == null) || ("".equals(parentDir)))
			return true;
		return false;
	}

	public void notifyListeners()
	{
		Iterator<EventListener> iterator = this.listeners.iterator();
		while (iterator.hasNext())
		{
			// Every listener is cast to RefreshListener, so addListener must be given only
			// RefreshListener instances or notification fails with ClassCastException.
			RefreshListener listener = (RefreshListener)iterator.next();
			listener.refresh();
		}
	}

	public void addListener(EventListener listener)
	{
		this.listeners.add(listener);
	}
}
