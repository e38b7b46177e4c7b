/*
 * Walks a VM tree depth first and streams each eligible file item into a FileBackup under its real
 * path. A node that fails selection, is skipped, deleted or not in "normal" status is left out
 * together with its whole subtree. A file item is read either from its spool file or directly from
 * its real path. When the handler is a VmBackupFileHandler, each file backed up is recorded in it.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.attrib.VmFileItem;
import com.ixdaria.afc.vmware.attrib.VmwareItem;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.core.backup.file.FileBackup;
import com.ixdaria.obx.core.backup.hotUpload.FileHandler;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.List;

/**
 * Backs up the files of a VM tree, spooled or (a disk) read from the VM's snapshot: each selected
 * file that is neither skipped nor in error and that the filter (when given) accepts goes into the
 * file backup at its path.
 */
public class VmFileBackupRunner
{
	private final ProjectInfo info;
	private final FileBackup fileBackup;
	private final FileHandler handler;
	private final String backupJob;
	private final boolean localCopy;
	private final VmNodeTree tree;

	public VmFileBackupRunner(ProjectInfo info, FileBackup fileBackup, FileHandler handler, String backupJob, boolean localCopy, VmNodeTree tree)
	{
		this.info = info;
		this.fileBackup = fileBackup;
		this.handler = handler;
		this.backupJob = backupJob;
		this.localCopy = localCopy;
		this.tree = tree;
	}

	public void run(BackupSet set, List<String> sources, FileFilter filter) throws Exception
	{
		// The walk starts at the tree's root, which is never backed up itself; only its
		// descendants are examined.
		run(set, tree, filter);
	}

	private void run(BackupSet set, VmNodeTree t, FileFilter filter) throws Exception
	{
		VmNodeTree[] children = t.getChildTrees();
		for (int i = 0; children != null && i < children.length; i++)
		{
			VmNodeTree c = children[i];
			// A child that fails any check is skipped along with everything below it, because
			// continue bypasses the recursive call at the end. The status must be exactly
			// "normal", so nodes marked "error" by VmNodeTree.setError drop out.
			if (!c.isSelected(set) || c.isSkipped() || c.isDeleted() || !"normal".equals(c.getNode().getStatus()))
				continue;
			VmwareItem item = c.getNode().getItem();
			if (item instanceof VmFileItem)
			{
				VmFileItem f = (VmFileItem) item;
				// A disk has no spooled copy: it is read now, from the VM's snapshot.
				File data = f.needsSpooling() ? f.getSpoolFile() : new File(item.getRealPath());
				// A spool file must exist as a regular file, while a direct path is not checked.
				// The filter sees the spool or direct file, not the inventory path.
				if (data != null && (!f.needsSpooling() || data.isFile()) && (filter == null || filter.accept(data)))
				{
					// The stream is closed even if backup throws. Such an exception ends the whole
					// run before setHandled is reached.
					try (InputStream in = f.open())
					{
						fileBackup.backup(item.getRealPath(), in);
					}
					if (handler instanceof VmBackupFileHandler)
						((VmBackupFileHandler) handler).setHandled(item.getRealPath());
				}
			}
			// Every child that passed the checks is walked too, including those below a file item.
			run(set, c, filter);
		}
	}
}
