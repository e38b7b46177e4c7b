/*
 * Presents the files of a Lotus Domino or Notes restore set as a restore tree and tracks which
 * database files were picked. loadBackupJob switches the set to a backup job and takes
 * selectedPath from the first top-level entry. It walks only the branch along that path, gathering
 * database files into restoreFiles, records their count on the Lotus restore location and reloads
 * the tree. buildRootNode and addRestoreFile shape the visible nodes, and getSelectedFiles filters
 * restoreFiles against the set's selection.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FrameHost;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.AlreRo.ui.restore.RestoreSelectionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.FileIcons;
import com.ixdaria.afc.util.FilePermissionUtil;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

public class JLotusTreeRestorer extends JFileTreeRestorer
{
	/**
	 * Label given to the entry shown for selectedPath in selective modes; buildRootNode sets it to
	 * Data.
	 */
	private String rootName = "";
	protected Icon lotusIcon = null;
	private RestoreFileTreeNode rootNode = null;
	/**
	 * Limits both the collected files and the selective-mode tree; reset to null at the start of
	 * each loadBackupJob.
	 */
	private String selectedPath = null;
	/**
	 * Database files under selectedPath gathered by loadBackupJob, with no two sharing a full
	 * path.
	 */
	private ArrayList<RestoreFile> restoreFiles = new ArrayList();

	public JLotusTreeRestorer(FrameHost host, RestoreContext location)
	{
		super(host, location);

		//Check restore location
		if (!(location.getRestoreLocation() instanceof LotusRestoreLocation))
		{
			throw new RuntimeException("[JLotusTreeRestorer] RestoreLocation.Lotus is required.");
		}
	}

	/**
	 * Returns null if either node cannot be made. With no restore set, or no root files, only the
	 * outer root is returned. The set node is attached only after its children are added. Domino
	 * is chosen only for the exact type string Lotus Domino; any other type gets the Notes icon.
	 */
	protected final ExplorerTreeNode buildRootNode()
	{
		RestoreSet set = getCurrentRestoreSet();
		this.treeRoot = createNode(null, set, getRootIcon(), getRootLabel(), true, false, false, true);
		if (this.treeRoot == null)
		{
			return null;
		}
		if (set == null)
		{
			return this.treeRoot;
		}

		String backupSetName = set.getBackupSetType();
		if ("Lotus Domino".equals(backupSetName))
		{
			this.rootName = "Data";
			this.lotusIcon = JLotusTreeExplorer.DominoIcon;
		}
		else
		{
			this.rootName = "Data";
			this.lotusIcon = JLotusTreeExplorer.NotesIcon;
		}
		this.rootNode = createNode(null, set, this.lotusIcon, backupSetName, true, false, false, true);
		if (this.rootNode == null)
		{
			return null;
		}
		// Drops children left from an earlier build so a rebuilt tree does not repeat them.
		this.treeRoot.removeAllChildren();

		Collection files = listRootFiles();
		if ((files == null) || (files.size() <= 0))
		{
			return this.treeRoot;
		}

		RestoreFile dataRFile = null;
		Iterator ite = files.iterator();
		while (ite.hasNext())
		{
			RestoreFile f = (RestoreFile)ite.next();
			// The entry whose full path is the literal two backslashes is kept apart and handed to
			// addRootFile after all others. If several match, the last one is used; if none match,
			// addRootFile gets null.
			if ("\\\\".equals(f.getFullPath()))
			{
				dataRFile = f;
			}
			else
			{
				addRestoreFile(f);
			}
		}
		addRootFile(dataRFile);
		this.treeRoot.add(this.rootNode);

		return this.treeRoot;
	}

	protected final void addRestoreFile(RestoreFile f)
	{
		if ((this.rootNode == null) || (f == null))
		{
			return;
		}

		RestoreFileTreeNode node = null;
		// In selective view or restore, only the entry at selectedPath among f's children is
		// shown, relabelled with rootName. f itself is not added, and nothing is added when
		// selectedPath is empty or not found.
		if ((restoreContext.isSelectiveView()) || (restoreContext.isSelectiveRestore()))
		{
			RestoreFile restoreFile = null;
			if ((this.selectedPath != null) && (!"".equals(this.selectedPath)))
			{
				restoreFile = findFileByPath(this.selectedPath, listChildren(f));
			}

			if (restoreFile == null)
			{
				return;
			}

			restoreFile.setDisplayName(this.rootName);
			node = this.rootNode.createChild(restoreFile);

		}
		else
		{
			node = this.rootNode.createChild(f);
		}

		if (node == null)
		{
			return;
		}

		node.initialize();
		this.rootNode.add(node);
	}

	protected final void addFileNode(RestoreFile f)
	{
		if ((this.rootNode == null) || (f == null))
		{
			return;
		}

		String displayPath = f.getFullPath();
		File file = new File(displayPath);
		if (file.exists())
		{
			// A path that exists on this machine is shown in the platform's display form;
			// otherwise the stored full path is shown as is.
			displayPath = FileIcons.getDisplayPath(file);
		}

		RestoreFileTreeNode node = createFileNode(f, getCurrentRestoreSet(), FileIcons.getPathIcon(f.getFullPath()), displayPath, true, isSelectable(), true);
		if (node == null)
		{
			return;
		}

		node.initialize();
		this.rootNode.add(node);
	}

	/**
	 * Descends level by level. At each level the first entry whose full path is a string prefix of
	 * path is taken: it is returned if equal, otherwise its children become the next level. E.g.
	 * path \a\b matches \a, then \a\b among its children. Returns null when a level is empty or
	 * has no prefix match.
	 */
	private RestoreFile findFileByPath(String path, Collection<RestoreFile> files)
	{
		if (path == null)
		{
			return null;
		}

		while (true)
		{
			if ((files == null) || (files.size() <= 0))
			{
				return null;
			}

			boolean found = false;
			Iterator ite = files.iterator();
			while (ite.hasNext())
			{
				RestoreFile f = (RestoreFile)ite.next();
				if (path.startsWith(f.getFullPath()))
				{
					found = true;
					if (f.getFullPath().equals(path))
					{
						return f;
					}
					files = listChildren(f);
					break;
				}
			}

			if (!found)
			{
				return null;
			}
		}
	}

	public final String getSelectedPath()
	{
		return this.selectedPath;
	}

	protected final RestoreFileTreeNode createNode(RestoreFile file, RestoreSet rset, Icon icon, String displayName, boolean allowsChildren, boolean checkBoxVisible, boolean checkBoxSelected, boolean showPropagatedState)
	{
		// The file is normalized before it is wrapped, including the null file passed for root
		// nodes.
		RestoreDisplayTreeNode.normalizeFile(file);
		return new RestoreDisplayTreeNode(file, rset, icon, displayName, allowsChildren, checkBoxVisible, checkBoxSelected, showPropagatedState, this.restoreContext);
	}

	/**
	 * Returns without error when the context, file or restore set is null. The thrown message
	 * nests the database-only text inside the original-and-alternate-restoration text.
	 */
	public static void checkRestorable(RestoreContext restoreLocation, RestoreFile file, boolean originalLocation)
		throws RestoreSelectionException
	{
		if ((restoreLocation == null) || (file == null))
		{
			return;
		}

		RestoreSet rset = restoreLocation.getRestoreSet();
		if (rset == null)
		{
			return;
		}

		//Only folders and database files can be selected unless the location accepts any selection.
		boolean acceptable = true;
		if (!restoreLocation.allowsAnySelection())
		{
			acceptable = (file.isDir()) || (FilePermissionUtil.isDatabase(file.getFilePermission()));
		}
		if (!acceptable)
		{
			String errMsg = UiMessages.messages.getMessage("CAN_ONLY_SELECT_DB_NODE_MSG");
			String exMsg = UiMessages.messages.getMessage("IN_ORIGINAL_AND_ALTERNATE_RESTORATION", errMsg);
			throw new RestoreSelectionException(exMsg);
		}
	}

	/**
	 * Keeps only files whose permission marks them as databases, and skips one whose full path,
	 * compared exactly, is already listed; the scan is linear per call.
	 */
	private static void addIfPermitted(RestoreFile file, ArrayList<RestoreFile> files)
	{
		RestoreFile f = file;
		if (!FilePermissionUtil.isDatabase(f.getFilePermission()))
		{
			return;
		}

		Iterator ite = files.iterator();
		while (ite.hasNext())
		{
			RestoreFile rFile = (RestoreFile)ite.next();
			if (rFile.getFullPath().equals(file.getFullPath()))
			{
				return;
			}
		}

		files.add(file);
	}

	/**
	 * Prunes to the branch on selectedPath: a file goes on only if its path is a prefix of
	 * selectedPath or starts with it. E.g. with selectedPath \data\mail, \data is descended,
	 * \data\mail\x.nsf is kept and \other is skipped. Nothing is collected while selectedPath is
	 * null or empty.
	 */
	private void collectFiles(RestoreSet rset, RestoreFile file, ArrayList<RestoreFile> files)
	{
		if ((file == null) || (files == null))
		{
			return;
		}

		String fullPath = file.getFullPath();
		if ((this.selectedPath == null) || ("".equals(this.selectedPath)))
		{
			return;
		}
		if (((this.selectedPath.length() <= fullPath.length()) && (!fullPath.startsWith(this.selectedPath))) || (
				(this.selectedPath.length() > fullPath.length()) && (!this.selectedPath.startsWith(fullPath))))
		{
			return;
		}

		if (file.isDir())
		{
			Collection childFiles = listRestoreFiles(rset, file);
			if (childFiles != null)
			{
				Iterator cite = childFiles.iterator();
				while (cite.hasNext())
				{
					RestoreFile cFile = (RestoreFile)cite.next();
					// Parent links are set on all children before any recursion; isSelectedFile
					// walks these links later.
					cFile.setParentRestoreFile(file);
				}

			}

			if (childFiles != null)
			{
				Iterator cite = childFiles.iterator();
				while (cite.hasNext())
				{
					RestoreFile cFile = (RestoreFile)cite.next();
					if (cFile.isDir())
					{
						collectFiles(rset, cFile, files);
					}
					else
					{
						addIfPermitted(cFile, files);
					}

				}

			}

		}
		else
		{
			addIfPermitted(file, files);
		}
	}

	private static Collection<RestoreFile> listRestoreFiles(RestoreSet rset, RestoreFile restoreFile)
	{
		if (restoreFile == null)
		{
			return null;
		}

		String fullPath = restoreFile.getFullPath();

		String datePath = restoreFile.getVirtualPath();
		restoreFile.getFullBackupJob();

		return listFilesAt(rset, fullPath, datePath);
	}

	private static Collection<RestoreFile> listFilesAt(RestoreSet rset, String fullPath, String datePath)
	{
		if ((rset == null) || (fullPath == null))
		{
			return null;
		}

		try
		{
			// When the current job is the empty string, ALL is passed as the job filter; otherwise
			// the filter is empty.
			boolean allJobs = rset.getCurrentJob().equals("");
			return rset.getCloudRestoreListUtil().listFiles(rset, fullPath, datePath, "ALL", "", allJobs ? "ALL" : "");
		}
		catch (Exception e)
		{
			// Exceptions are swallowed, and the null result is treated as having no children.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Checks selection under the path the parent chain actually has. Walking up, at the first
	 * ancestor whose recorded parent path differs, ignoring case, from its parent node's full
	 * path, that prefix is swapped in the file's full path before the set is asked. The original
	 * full path is put back before returning, so the file changes only for the duration of the
	 * call.
	 */
	private static boolean isSelectedFile(RestoreSet rset, RestoreFile file)
	{
		boolean isSelected = false;
		String selectedFullPath = file.getFullPath();

		RestoreFile path = file;
		while (path.getParentRestoreFile() != null)
		{
			String selectedParentPath = path.getParent();
			String alterParentPath = path.getParentRestoreFile().getFullPath();
			// A missing parent path ends the walk, and the check uses whatever path the file has
			// at that point.
			if (selectedParentPath == null)
			{
				break;
			}

			if (selectedParentPath.compareToIgnoreCase(alterParentPath) != 0)
			{
				file.setFullPath(file.getFullPath().replace(selectedParentPath, alterParentPath));
				break;
			}

			path = path.getParentRestoreFile();
		}
		isSelected = rset.isSelected(file.getFullPath());

		file.setFullPath(selectedFullPath);

		return isSelected;
	}

	/**
	 * Result keeps the order of restoreFiles.
	 */
	public final ArrayList<RestoreFile> getSelectedFiles()
	{
		ArrayList selectedFiles = new ArrayList();
		RestoreSet rset = getCurrentRestoreSet();
		if (this.restoreFiles == null)
		{
			return selectedFiles;
		}

		Iterator ite = this.restoreFiles.iterator();
		while (ite.hasNext())
		{
			RestoreFile file = (RestoreFile)ite.next();
			if (isSelectedFile(rset, file))
			{
				selectedFiles.add(file);
			}
		}

		return selectedFiles;
	}

	public final void loadBackupJob(String backupJobPath)
		throws Exception
	{
		// Does nothing when there is no restore set or the job path is null. The job is set before
		// listing, since listFilesAt reads it to choose its job filter.
		RestoreSet rset = getCurrentRestoreSet();
		if ((rset == null) || (backupJobPath == null))
		{
			return;
		}

		rset.setCurrentJob(backupJobPath);
		try
		{

			this.restoreFiles.clear();

			// Cleared so the first top-level entry below can set it afresh; collectFiles adds
			// nothing until it is set.
			this.selectedPath = null;

			Collection files = null;
			try
			{
				// A listing failure is treated as no files, so the tree reloads empty rather than
				// failing.
				files = rset.getCloudRestoreListUtil().listTopLevelFiles(rset, "", "", "", "");
			}
			catch (Exception e)
			{
				files = null;
			}

			if (files != null)
			{
				Iterator ite = files.iterator();
				while (ite.hasNext())
				{
					RestoreFile f = (RestoreFile)ite.next();
					if ((this.selectedPath == null) || ("".equals(this.selectedPath)))
					{
						// The first entry that yields a non-empty path sets selectedPath; all
						// later entries are collected against it.
						this.selectedPath = FilePermissionUtil.extractPath(f.getFilePermission());
					}
					collectFiles(rset, f, this.restoreFiles);
				}
			}

			//Sets the object count
			((LotusRestoreLocation)this.restoreContext.getRestoreLocation()).setObjectCount(this.restoreFiles.size());

			reloadTree();
		}
		catch (Exception e)
		{
			// On failure the panel is emptied and made transparent before the exception is passed
			// on.
			removeAll();
			setOpaque(false);

			throw e;
		}
	}
}
