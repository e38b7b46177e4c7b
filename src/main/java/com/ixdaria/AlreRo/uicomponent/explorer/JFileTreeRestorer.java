/*
 * The restore side of the explorers. Every listing goes through the restore set of the restore
 * context and its cloud restore list util, and the root is labelled with the backup set's name.
 * listRootFiles gives the top level, and listChildren and the static listFiles give the contents
 * of a folder. RestoreTreeNode reuses listFiles, so nodes and tree list entries the same way.
 * Failures are printed and become null, so callers must read null as nothing to show. Subclasses
 * turn entries into nodes through addFileNode and createFileNode.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FrameHost;
import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The tree of what a backup stored, for choosing what to restore: the restore set of the restore
 * context, listed through its destination's file index.
 */
public abstract class JFileTreeRestorer extends JTreeExplorer
{
	protected final RestoreContext restoreContext;
	protected RestoreFileTreeNode treeRoot = null;

	protected JFileTreeRestorer(FrameHost host, RestoreContext restoreContext)
	{
		super(host);
		this.restoreContext = restoreContext;
	}

	protected final RestoreSet getCurrentRestoreSet()
	{
		// A null context gives a null set, which every list method turns into a null result.
		return restoreContext == null ? null : restoreContext.getRestoreSet();
	}

	protected Icon getRootIcon()
	{
		// The look and feel's computer icon; UIManager returns null when the look and feel has
		// none.
		return UIManager.getIcon("FileView.computerIcon");
	}

	/** The root shows the name of the backup set. */
	protected String getRootLabel()
	{
		RestoreSet rset = getCurrentRestoreSet();
		// Without a set the root label is empty.
		return rset == null ? "" : rset.getBackupSetName();
	}

	/** The top-level entries of the backup (the sources the set backed up). */
	protected final Collection listRootFiles()
	{
		RestoreSet rset = getCurrentRestoreSet();
		if (rset == null)
		{
			return null;
		}
		try
		{
			// The last argument is "ALL" only when the set's current job is the empty string, and
			// empty otherwise; the other filter arguments are always passed empty.
			return rset.getCloudRestoreListUtil().listTopLevelFiles(rset, "", "", "", "".equals(rset.getCurrentJob()) ? "ALL" : "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	protected final Collection<RestoreFile> listChildren(RestoreFile file)
	{
		return listFiles(getCurrentRestoreSet(), file);
	}

	/** The files below a folder in the restore set's backup job ("" lists all jobs); null on a failure or without a set. */
	static Collection<RestoreFile> listFiles(RestoreSet rset, RestoreFile file)
	{
		if (rset == null || file == null)
		{
			return null;
		}
		try
		{
			// Uses the same job rule as listRootFiles; the folder is named by its full path.
			return rset.getCloudRestoreListUtil().listFiles(rset, file.getFullPath(), "", "ALL", "", "".equals(rset.getCurrentJob()) ? "ALL" : "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** The root entry held back from the top-level entries (null: none) is shown after the others. */
	protected void addRootFile(RestoreFile file)
	{
		if (file != null)
		{
			addFileNode(file);
		}
	}

	protected abstract void addFileNode(RestoreFile file);

	protected final RestoreFileTreeNode createFileNode(RestoreFile file, RestoreSet rset, Icon icon, String displayPath, boolean isDirectory,
			boolean isSelectable, boolean isExpandable)
	{
		return new RestoreFileTreeNode(file, rset, icon, displayPath, isDirectory, isSelectable, isExpandable);
	}
}
