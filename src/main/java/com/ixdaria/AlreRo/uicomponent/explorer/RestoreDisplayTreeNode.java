/*
 * Restore-tree node that labels entries by their display name and gives Lotus databases and notes
 * Lotus icons and link-style text. Nodes built through createNode carry the same restoreOptions.
 * Their RestoreFile is rewritten by normalizeFileType before the inherited constructor derives the
 * directory flag, icon and expandability from it.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.CommonUtil;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.LotusUtils;

import javax.swing.Icon;

/**
 * This is the node class for file tree that uses file's display name as relative path
 *
 */
public final class RestoreDisplayTreeNode extends RestoreFileTreeNode {
	private com.ixdaria.AlreRo.ui.restore.RestoreOptions restoreOptions = null;

	private RestoreDisplayTreeNode(RestoreFile userObject, RestoreSet restoreSet, String backupSourcePath, com.ixdaria.AlreRo.ui.restore.RestoreOptions restoreOptions) {
		super(userObject, restoreSet, backupSourcePath);
		this.restoreOptions = restoreOptions;
	}

	public RestoreDisplayTreeNode(RestoreFile userObject, RestoreSet restoreSet, Icon icon, String relativePath, boolean isDirectory, boolean isSelectable, boolean isExpandable, boolean isReadOnly, com.ixdaria.AlreRo.ui.restore.RestoreOptions restoreOptions) {
		super(userObject, restoreSet, icon, relativePath, isDirectory, isSelectable, isExpandable, isReadOnly);
		this.restoreOptions = restoreOptions;
	}

	/**
	 * A null or blank display name falls back to the path-based relative name from the parent
	 * class.
	 */
	protected final String getRelativePath(RestoreFile file, String path) {
		String name = file.getDisplayName();
		if (name == null || "".equals(name.trim())) {
			name = super.getRelativePath(file, path);
		}
		return name;
	}

	/**
	 * normalizeFileType must run before construction, because the inherited constructor reads the
	 * file's type to decide directory, icon and expandability.
	 */
	protected final RestoreFileTreeNode createNode(RestoreFile obj) {
		String backupSourcePath = "";
		if (userObject instanceof RestoreFile) {
			backupSourcePath = ((RestoreFile) userObject).getFullPath();
		}

		normalizeFileType(obj);
		return new RestoreDisplayTreeNode(obj, restoreSet, backupSourcePath, restoreOptions);
	}

	/**
	 * The parent class must allow the restore first. After that, the skip-permission option allows
	 * it outright, directories are always allowed, and files need hasFilePermission on their
	 * stored permission.
	 */
	public final boolean canRestore() {
		if (super.canRestore()) {
			return restoreOptions.isSkipPermissionCheck() || userObject instanceof RestoreFile && (((RestoreFile) userObject).isDir() || CommonUtil.hasFilePermission(((RestoreFile) userObject).getFilePermission()));
		}
		return false;
	}

	protected final String getCellText() {
		if (userObject == null || !(userObject instanceof RestoreFile)) {
			return null;
		}

		RestoreFile obj = (RestoreFile) userObject;
		if (LotusUtils.isDatabaseFile(obj) || LotusUtils.isNoteFile(obj)) {
			return JFileTreeExplorer.FileExplorerTreeCellRenderer.formatLinkText(obj.getDisplayName(), obj.getFileSystemObjectTargetPath());
		}
		return super.getCellText();
	}

	/**
	 * The Lotus icon takes precedence; the parent's icon logic is used only when getIconFor
	 * returns null.
	 */
	protected final Icon loadIcon(RestoreFile file, String backupSourcePath) {
		Icon loadedIcon = JLotusTreeExplorer.getIconFor(file.getFullPath(), file.isDir(), LotusUtils.isDatabaseFile(file) || LotusUtils.isNoteFile(file));
		if (loadedIcon == null) {
			loadedIcon = super.loadIcon(file, backupSourcePath);
		}

		return loadedIcon;
	}

	// turns a link with a known target into its plain type and points it at the target
	private static void normalizeFileType(RestoreFile file) {
		// Objects that are not file-system objects, and those without a non-blank canonical
		// target, are left untouched.
		if (file == null || !file.isFileSystemObject()) {
			return;
		}

		String fullCanonicalPath = file.getFileSystemObjectTargetCanonicalPath();
		if (fullCanonicalPath == null || "".equals(fullCanonicalPath.trim())) {
			return;
		}

		if (file.getFileSystemObjectType() == 16) {
			file.setFileSystemObjectType((byte) 0);
		} else if (file.getFileSystemObjectType() == 18) {
			file.setFileSystemObjectType((byte) 0);
		} else if (file.getFileSystemObjectType() == 17) {
			file.setFileSystemObjectType((byte) 2);
		}

		// Type codes other than the three handled above keep their type but still get the target
		// as their virtual path.
		file.setVirtualPath(fullCanonicalPath);
	}

	/**
	 * Gives other classes in the package access to the same in-place rewrite.
	 */
	static void normalizeFile(RestoreFile file) {
		normalizeFileType(file);
	}
}
