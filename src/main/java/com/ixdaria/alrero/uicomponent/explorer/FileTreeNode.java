/*
 * Holds one row's data: the stored file, possibly wrapped in DeletedMarker, its icon, two flags,
 * and the two integer states that the panel sets and the renderer reads.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An entry of a backup as the restore browser shows it (a row of its table): the stored file
 * (a DeletedMarker when its source was deleted), its icon, and its check box: the check state
 * shown (0 none, 1 selected, 2 partial, 3 selected and partial) and the selection it stands for.
 */
public class FileTreeNode
{
	protected final Object userObject;
	protected Icon icon;
	protected boolean checkable = true;
	protected boolean selectable = true;
	private int checkState = 0;
	private int selectionState = 0;

	public FileTreeNode(RestoreFile file)
	{
		// A deleted file is wrapped, so getUserObject returns a new object; getRestoreFile still
		// works because DeletedMarker extends RestoreFile.
		this.userObject = file != null && file.isDeleted() ? new DeletedMarker(file) : file;
		// A null file gets the folder icon.
		this.icon = UIManager.getIcon(file == null || file.isDir() ? "FileView.directoryIcon" : "FileView.fileIcon");
		// A node without a file is not selectable, so renderers draw it disabled and clicks on its
		// check box are ignored.
		this.selectable = file != null;
	}

	public Object getUserObject()
	{
		return userObject;
	}

	public RestoreFile getRestoreFile()
	{
		return (RestoreFile) userObject;
	}

	/** The full path of the entry in the backup. */
	public String getPath()
	{
		// Null for a node without a file.
		return userObject == null ? null : getRestoreFile().getFullPath();
	}

	public Icon getIcon()
	{
		return icon;
	}

	public boolean isCheckable()
	{
		return checkable;
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public int getCheckState()
	{
		return checkState;
	}

	public void setCheckState(int checkState)
	{
		this.checkState = checkState;
	}

	public int getSelectionState()
	{
		return selectionState;
	}

	public void setSelectionState(int selectionState)
	{
		this.selectionState = selectionState;
	}
}
