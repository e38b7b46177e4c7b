/*
 * Restore-tree node for a RestoreFile. The formatted date and size strings are computed once, in
 * the private constructor, for the cell renderer. The public path-based constructor derives
 * directory, icon, relative path, selectability and expandability from the file and its backup
 * set. Children come from getChildFiles, are linked to this node's file, and are built through
 * createNode, which subclasses override to change the node type.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FormatUtil;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.alrero.AppSettings;
import com.ixdaria.alrero.ui.backupsets.BackupSetManager;

import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;

/**
 * This is the node class for the file tree.
 */
public class RestoreFileTreeNode extends RestoreTreeNode {

	private String lastModified = "";//used for cell render
	private String fileSize = "";//used for cell render

	public RestoreFileTreeNode() {
	}

	private RestoreFileTreeNode(RestoreFile userObject, RestoreSet restoreSet) {
		super(userObject, restoreSet);
		lastModified = formatDate(userObject);
		fileSize = formatSize(userObject);
	}

	public RestoreFileTreeNode(RestoreFile userObject, RestoreSet restoreSet, String backupSourcePath) {
		this(userObject, restoreSet);

		// A file-system object that is a directory is shown as a non-directory when its backup set
		// does not follow links. If no backup set is found, it stays a directory.
		isDirectory = !userObject.isFile();
		if (isDirectory && userObject.isFileSystemObject()) {
			BackupSet bset = null;
			if ((bset = BackupSetManager.getInstance().getBackupSet(restoreSet.getBackupSetId())) != null) {
				if (!bset.isFollowLink()) {
					// a link that is not followed is shown as a file
					isDirectory = false;
				}
			}
		}
		icon = loadIcon(userObject, backupSourcePath);
		relativePath = getRelativePath(userObject, backupSourcePath);
		// Files are always selectable; directories only when project info exists or the restore
		// set has a non-empty current job.
		isSelectable = !isDirectory || ProjectContext.getProjectInfo() != null || (restoreSet != null && !"".equals(restoreSet.getCurrentJob()));
		// File-system objects are never expandable, even when shown as directories.
		isExpandable = !userObject.isFileSystemObject() && isDirectory;
	}

	public RestoreFileTreeNode(RestoreFile userObject, RestoreSet restoreSet, Icon icon,
			String relativePath, boolean isDirectory, boolean isSelectable, boolean isExpandable) {
		this(userObject, restoreSet);

		this.icon = icon;
		this.relativePath = relativePath;
		this.isDirectory = isDirectory;
		this.isSelectable = isSelectable;
		this.isExpandable = isExpandable;
	}

	public RestoreFileTreeNode(RestoreFile userObject, RestoreSet restoreSet, Icon icon,
			String relativePath, boolean isDirectory, boolean isSelectable, boolean isExpandable, boolean isReadOnly) {
		this(userObject, restoreSet, icon, relativePath, isDirectory, isSelectable, isExpandable);
		this.isReadOnly = isReadOnly;
	}

	public final String getLastModified() {
		return lastModified;
	}

	protected String formatDate(RestoreFile file) {
		// Plain directories, which are neither files nor file-system objects, get an empty date,
		// as do entries without a modification date.
		if (file == null || (!file.isFile() && !file.isFileSystemObject())) {
			return "";
		}

		Date d = file.getDateLastModified();
		if (d != null) {
			return DateTimeUtil.format(d, AppSettings.getDisplaySettings().getDateFormat());
		}

		return "";
	}

	/**
	 * For example, fullPath /data/a/b.txt with path /data gives /a/b.txt, and the leading slash is
	 * then stripped to leave a/b.txt. A full path outside path, a null or empty path, or a
	 * remainder of only a separator returns the full path.
	 */
	protected String getRelativePath(RestoreFile file, String path) {
		String relativePath = "";
		String fullPath = file.getFullPath();
		if (fullPath == null || "".equals(fullPath) || fullPath.equals(path)) {
			return fullPath;
		}

		String filePath = fullPath;
		String backupSourcePath = path;
		if (backupSourcePath != null && !"".equals(backupSourcePath)) {

			if (filePath.startsWith(backupSourcePath)) {
				relativePath = filePath.substring(backupSourcePath.length());
			} else {
				return filePath;
			}
		}

		if (relativePath.startsWith("\\") || relativePath.startsWith("/")) {

			if (relativePath.length() <= 1) {
				return fullPath;
			}

			relativePath = relativePath.substring(1);
		}

		if ("".equals(relativePath)) {
			return fullPath;
		}
		return relativePath;
	}

	protected Icon loadIcon(RestoreFile file, String backupSourcePath) {
		Icon loadedIcon = null;

		// Files with a non-zero target type get a link icon, entries with no backup source path
		// get the default icon, and all others get the file icon.
		if (file.isFile() && file.getFileSystemObjectTargetType() != 0) {
			loadedIcon = IconFactory.getLinkIcon(file.getFullPath());
		} else if (backupSourcePath == null || backupSourcePath.equals("")) {
			loadedIcon = IconFactory.getDefaultIcon(file.getFullPath());
		} else {
			loadedIcon = IconFactory.getFileIcon(file.getFullPath());
		}

		return loadedIcon;
	}

	/**
	 * Returns the formatted file size.
	 */
	public final String getFileSize() {
		return fileSize;
	}

	/**
	 * Files show their actual original size, or "-" when it cannot be parsed or formatted;
	 * non-files show an empty string.
	 */
	protected String formatSize(RestoreFile file) {
		if (file != null && file.isFile()) {
			try {
				return FormatUtil.formatSize(Long.parseLong(file.getActualOrgFileSize()));
			} catch (Exception e) {
			}

			return "-";
		}
		return "";
	}

	protected ExplorerTreeNode createChildNode(Object userObject, boolean isDirectory) {
		// A user object that is not a RestoreFile yields an empty node from the no-argument
		// constructor.
		if (userObject instanceof RestoreFile == false) {
			return new RestoreFileTreeNode();
		}
		RestoreFileTreeNode node = createNode((RestoreFile) userObject);
		return node;
	}

	protected RestoreFileTreeNode createNode(RestoreFile obj) {
		String backupSourcePath = "";
		if (userObject instanceof RestoreFile) {
			backupSourcePath = ((RestoreFile) userObject).getFullPath();
		}
		return new RestoreFileTreeNode(obj, restoreSet, backupSourcePath);
	}

	protected void loadChildren() {
		if (!(userObject instanceof RestoreFile)) {
			return;
		}

		Collection list = getChildFiles((RestoreFile) userObject);
		if (list != null && list.size() > 0) {
			for (Object obj : list) {
				RestoreFile rf = (RestoreFile) obj;
				// Each child is linked to this node's file before its node is built.
				rf.setParentRestoreFile((RestoreFile) userObject);
				add(createNode(rf));
			}
		}
	}

	/**
	 * Restore nodes are never reported as filtered.
	 */
	@Override
	public final boolean isFiltered() {
		return false;
	}
}
