/*
 * Static helpers that take a file's icon from the system view when the file exists and from the
 * look and feel otherwise, and that give the display name of a drive.
 */
package com.ixdaria.afc.ui;

import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * Icons and names of files as this machine's file system shows them.
 */
public final class FileIcons
{
	private FileIcons()
	{
	}

	/** The system's icon of an existing file; the look and feel's file or folder icon otherwise. */
	public static Icon getFileIcon(File file)
	{
		Icon icon = null;
		if (file.exists())
		{
			icon = FileSystemView.getFileSystemView().getSystemIcon(file);
		}
		// Covers both a missing file and a system view that returns no icon; a missing file counts
		// as a file, since isDirectory is false for it.
		if (icon == null)
		{
			icon = UIManager.getIcon(file.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
		}
		return icon;
	}

	/** The icon of a path that may not exist here: a path without a name extension counts as a folder. */
	public static Icon getPathIcon(String path)
	{
		File file = new File(path);
		if (file.exists())
		{
			return getFileIcon(file);
		}
		// Guesses from the name: "a.txt" shows a file icon, while "docs" and ".profile" (whose dot
		// is at index 0) show a folder icon.
		return UIManager.getIcon(file.getName().indexOf('.') > 0 ? "FileView.fileIcon" : "FileView.directoryIcon");
	}

	/** The name the system shows for a drive or file system root ("Local Disk (C:)"); the path for anything else. */
	public static String getDisplayPath(File file)
	{
		FileSystemView view = FileSystemView.getFileSystemView();
		if (view.isFileSystemRoot(file) || view.isDrive(file))
		{
			String name = view.getSystemDisplayName(file);
			// A null or empty display name falls back to the raw path.
			if (name != null && name.length() > 0)
			{
				return name;
			}
		}
		return file.getPath();
	}
}
