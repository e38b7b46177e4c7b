package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmExtAttrib;
import com.ixdaria.afc.vmware.attrib.VmFileAttrib;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.core.backup.hotUpload.FileHandler;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What a VMware set takes from its host: the tree of the machines that the set's selection
 * relates to, each with its disks, and the backup file of each item.
 */
public class VmBackupFileHandler implements FileHandler
{
	private final VddkVMHost host;

	public VmBackupFileHandler(VddkVMHost host)
	{
		this.host = host;
	}

	/** The host's tree: its machines related to the set's selection, each with its disks. */
	public VmNodeTree buildTree(BackupSet set) throws VmwareException
	{
		return build(new VmNode(this, host), set);
	}

	private VmNodeTree build(VmNode node, BackupSet set) throws VmwareException
	{
		ArrayList<VmNodeTree> children = new ArrayList<VmNodeTree>();
		Collection<VmAttrib> items = node.getChildren();
		for (VmAttrib item : items)
		{
			VmNode child = new VmNode(this, host, item);
			if (child.matchesSet(set))
			{
				VmNodeTree tree = build(child, set);
				tree.excluded = child.isFolderNode() && !set.isSelected(child.getName()) && !set.isPartial(child.getName());
				children.add(tree);
			}
		}
		return new VmNodeTree(node, children.toArray(new VmNodeTree[children.size()]));
	}

	/** A node can be copied while its host is connected. */
	public boolean isCopyable(VmNodeTree tree)
	{
		return tree.getNode().checkHost();
	}

	/** A file's path in the host's inventory. */
	public String getDisplayPath(BackupFileLocal file)
	{
		return file.getFullPath();
	}

	/** The backup file of a node of the tree. */
	public BackupFileLocal createFile(VmNodeTree tree) throws VmwareException
	{
		return tree.getNode().resolveBackupFile();
	}

	/** The backup file of an item: its inventory path, shown under its alias, of its extended type. */
	BackupFileLocal createBackupFile(VmFileAttrib file, String fullPath, String parentPath, String dirAlias, String filename, String fileAlias,
		VmExtAttrib extAttrib) throws VmwareException
	{
		BackupFileLocal bf = new BackupFileLocal();
		bf.setFullPath(fullPath);
		bf.setDisplayName(fileAlias == null || "".equals(fileAlias) ? filename : fileAlias);
		if (extAttrib != null)
			bf.setExtType(extAttrib.getExtType());
		if (file != null)
			bf.setLastModified(Long.toString(file.getLastModified()));
		return bf;
	}
}
