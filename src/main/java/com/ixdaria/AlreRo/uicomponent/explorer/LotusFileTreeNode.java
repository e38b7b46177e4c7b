/*
 * Tree node for a Lotus folder or database in the backup explorer. Its children are listed once,
 * through the explorer's backupSource. Filter paths that the listing does not return are merged in
 * as FilterLotusFile entries, and then folders are sorted ahead of databases. loadChildren adds
 * only the leading folder entries as expandable nodes, while fillChildren adds a range of all
 * entries. Each node keeps only the filters under its own relative path and passes that narrowed
 * list on to the nodes it creates.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.CommonUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.DebugLogger;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.DominoBackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

/**
 * This is the node class for the Lotus Notes file tree.
 *
 */
public final class LotusFileTreeNode extends ExplorerTreeNode {
	private LotusFile[] children = null;
	private ArrayList filters = null;
	private final JLotusTreeExplorer explorer;

	public LotusFileTreeNode(JLotusTreeExplorer explorer, Object userObject, BackupSet backupSet, Icon icon,
			String relativePath, boolean isDirectory, boolean isSelectable, boolean isExpandable, boolean isReadOnly, ArrayList filters) {
		super(userObject, backupSet, icon, relativePath, isDirectory, isSelectable, isExpandable, isReadOnly);
		this.explorer = explorer;

		this.filters = filters;

		// Narrowing happens only when filters exist and the object is a LotusFile; a node with an
		// empty relative path keeps the whole list it was given.
		if (this.filters != null && userObject instanceof LotusFile) {

			String thisRP = ((LotusFile) userObject).getRelativeFilePath();
			if (thisRP.length() != 0) {
				// keep only the filters that lie under this node's path
				ArrayList thisFilters = new ArrayList();
				for (int i = 0; i < filters.size(); i++) {
					Object fo = filters.get(i);
					if (!(fo instanceof String)) {
						continue;
					}
					String filter = (String) fo;
					if (!JTreeExplorer.isParentPath(thisRP, filter)) {
						continue;
					}

					thisFilters.add(filter);
				}
				this.filters = thisFilters;
			}
		}
	}

	/**
	 * The path comes from the virtual path passed through File.getPath, so separators follow the
	 * platform; a node without a LotusFile yields an empty string.
	 */
	public final String getSelectionPath() {
		if (userObject == null || !(userObject instanceof LotusFile)) {
			return "";
		}

		LotusFile lotusFile = (LotusFile) userObject;
		File db = new File(lotusFile.getVirtualPath());
		String selectionPath = db.getPath();

		if (DebugLogger.debug) {
			System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.getSelectionPath(); call BackupSet.isSelected and/or BackupSet.isPartial");
			System.out.println("LotusFile full path: " + lotusFile.getBackupPath());
			System.out.println("LotusFile relative path: " + lotusFile.getRelativeFilePath());
			System.out.println("Return: " + selectionPath);
		}

		return selectionPath;
	}

	public final boolean isFiltered() {
		String fullPath = "";
		if (userObject == null || !(userObject instanceof LotusFile)) {
			return false;
		}

		fullPath = ((LotusFile) userObject).getBackupPath();

		if (DebugLogger.debug) {
			System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.isFiltered()");
			System.out.println("LotusFile full path: " + fullPath);
		}

		// Any exception from the backup set's filter check is treated as not filtered.
		try {
			boolean skip = backupSet.isFiltered(new File(fullPath));
			return skip;
		} catch (Exception e) {
			return false;
		}
	}

	protected final void loadChildren() {
		// getFileCount triggers listFiles, so children is filled before the loop reads it.
		if (getFileCount() <= 0) {
			return;
		}

		for (int i = 0; i < children.length; i++) {
			if (!children[i].isDir()) {
				break;//we sort children so once meet a file we can stop
			}
			add(createChildNode(children[i], true));
		}
	}

	public final int getFileCount() {
		listFiles();

		if (children == null) {
			return 0;
		}

		return children.length;
	}

	/**
	 * Synchronized and guarded by loaded, so the backup source is queried at most once per node
	 * and later calls reuse children.
	 */
	synchronized protected final void listFiles() {
		if (loaded) {
			return;
		}

		try {
			LotusFileTreeNode lotusNode = this;

			if (lotusNode.userObject instanceof LotusFile) {
				if (DebugLogger.debug) {
					System.out.println("[UI - pre] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles()");
				}

				LotusFile[] lotusFiles = null;
				if (lotusNode.userObject != null && lotusNode.userObject instanceof LotusFile
						&& lotusNode.userObject instanceof LotusFile
						&& ((LotusFile) lotusNode.userObject).isDir()) {
					LotusFile lotusFile = (LotusFile) lotusNode.userObject;
					if (DebugLogger.debug) {
						System.out.println("[UI] In JLotusTreeExplorer.LotusExplorerTreeNode.listLotusFiles(); call LotusBackupManager.listFiles");
						System.out.println("LotusFile full path: " + lotusFile.getBackupPath());
						System.out.println("LotusFile relative path: " + lotusFile.getRelativeFilePath());
					}

					lotusFiles = lotusNode.explorer.backupSource.listFiles(lotusFile);

					//filters contain full path while list folder and database return only child folder and child database
					if (lotusNode.filters != null) {
						ArrayList temp = new ArrayList();
						temp.addAll(Arrays.asList(lotusFiles));
						for (int i = 0; i < lotusNode.filters.size(); i++) {
							Object fo = lotusNode.filters.get(i);
							if (!(fo instanceof String)) {
								continue;
							}
							String f = (String) fo;
							// A filter that already matches a listed entry adds nothing.
							if (JLotusTreeExplorer.containsFilePath(temp, f)) {
								continue;
							}

							// ex f = abc\banana\def\ok.txt
							// the folder to browse (userObject) is abc\banana, we want to extract def
							String tmprp = ((LotusFile) lotusNode.userObject).getRelativeFilePath();
							// Continuing the example, tmprp abc\banana has length 10, so the
							// search starts at index 11 and finds the separator at 14, cutting f
							// to abc\banana\def and marking it as a folder. With no later
							// separator, f stays the whole path.
							int pos = f.indexOf(PathUtil.getSeparator(f), tmprp.length() + 1);
							if (pos >= 0) {
								f = f.substring(0, pos);
							}
							boolean isFolder = pos >= 0;
							if (!isFolder) {
								// this is a database or does not have sub folder
								// check if this database has filter under it
								for (int x = i + 1; x < lotusNode.filters.size(); x++) {
									String xf = (String) lotusNode.filters.get(x);
									if (JTreeExplorer.isParentPath(f, xf)) {
										isFolder = true;
										break;
									}
								}
							}

							// The last argument tells FilterLotusFile whether the backup source is
							// a DominoBackupSet.
							FilterLotusFile frtn = new FilterLotusFile(f, lotusNode.explorer.rootPath, (LotusFile) lotusNode.userObject, isFolder, lotusNode.explorer.backupSource instanceof DominoBackupSet);
							temp.add(frtn);
						}

						//update lotusFiles
						if (temp.size() > lotusFiles.length) {
							lotusFiles = (LotusFile[]) temp.toArray(new LotusFile[0]);
						}
					}
				}
				children = lotusFiles;
			}
		} catch (Throwable e) {

		}

		if(children != null){
			children = sortFiles(children);
		}
		loaded = true;//Note: even if children == null sub tree need not to load again
	}

	//sort folder first then database
	private static LotusFile[] sortFiles(LotusFile[] allTemp){
		ArrayList temp1 = new ArrayList();
		ArrayList temp2 = new ArrayList();
		for(int i=0;i<allTemp.length;i++){
			LotusFile f = allTemp[i];
			if(f == null){
				continue;
			}
			if(f.isDir()){
				temp1.add(f);
			}else{
				temp2.add(f);
			}
		}

		//sort
		Object[] folders = temp1.toArray();
		Object[] dbs = temp2.toArray();
		if (BackupOptions.sortDescending) {
			CommonUtil.sortDescending(folders);
			CommonUtil.sortDescending(dbs);
		} else {
			CommonUtil.sortAscending(folders);
			CommonUtil.sortAscending(dbs);
		}

		int fl = folders.length;
		int dl = dbs.length;
		LotusFile[] allTemp2 = new LotusFile[fl+dl];
		for(int i=0;i<fl;i++){
			allTemp2[i] = (LotusFile)folders[i];
		}
		for(int i=0;i<dl;i++){
			allTemp2[fl+i] = (LotusFile)dbs[i];
		}
		allTemp = allTemp2;

		return allTemp;
	}

	/**
	 * Adds at most limit nodes starting at index currentChildCount and returns the total count, so
	 * the caller can tell whether more remain. For example, with size 120, currentChildCount 100
	 * and limit 50, nodes for indexes 100 to 119 are added and 120 is returned.
	 */
	protected final int fillChildren(Collection container, int currentChildCount, int limit) {
		int size = getFileCount();

		int loopCount = 0;
		for (int i = currentChildCount; i < size && loopCount < limit; i++, loopCount++) {
			container.add(createChildNode(children[i], false));
		}

		return size;
	}

	protected final ExplorerTreeNode createChildNode(Object userObject, boolean isDirectory) {
		LotusFile file = null;
		// The icon is looked up only for a LotusFile, and it is marked as a link when the file is
		// a directory link or a database link.
		Icon icon = userObject instanceof LotusFile ? JLotusTreeExplorer.getIconFor((file = (LotusFile) userObject).getPhysicalPath(), file.isDir(), file.isDirLink() || file.isDBLink()) : null;
		// The child shares this node's explorer and backup set, inherits its expandability, and is
		// always selectable and read-only. It receives this node's filters, which its constructor
		// narrows again.
		return new LotusFileTreeNode(explorer, userObject, backupSet, icon, userObject instanceof LotusFile ? ((LotusFile) userObject).getFileName() : "", isDirectory, true, isExpandable(), true, filters);
	}

	protected final com.ixdaria.obc.core.bset.file.BackupSetHandler getFileHandler() {
		return explorer.backupSource;
	}

}
