/*
 * Builds and serves the tree of a VMware host for one backup set. build walks the host inventory
 * depth first from a root VmNode, keeping only children that match the set and marking folders the
 * set leaves out as excluded. expand grows a node with the same walk but keeps only the current
 * VM, which setSnapshotProfile sets. The handler is the owner of every VmNode it creates, so
 * VmNodeTree.setError reports skipped VMs back into skippedVms. VmFileBackupRunner records each
 * backed-up path through setHandled, which isHandled later reads.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmExtAttrib;
import com.ixdaria.afc.vmware.attrib.VmFileAttrib;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.core.backup.hotUpload.FileHandler;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * What a VMware set takes from its host: the tree of the machines that the set's selection
 * relates to, each with its disks, and the backup file of each item.
 */
public class VmBackupFileHandler implements FileHandler
{
	private final VddkVMHost host;
	/** The set of a backup that uploads through the handler, and the backup's job. */
	private BackupSet set;
	private String backupJob;
	private final ArrayList<String> skippedVms = new ArrayList<String>();
	/** Full paths of the files backed up in this run. */
	private final HashSet<String> handled = new HashSet<String>();
	/** By VM tree path: the snapshot profile its backup was taken from ("" for none). */
	private final HashMap<String, String> snapshotProfiles = new HashMap<String, String>();
	/** The tree path of the VM being backed up: the last one given a snapshot profile. */
	private String currentVm;

	public VmBackupFileHandler(VddkVMHost host)
	{
		this.host = host;
	}

	/** The handler of a backup of set's VMs on host to the destination destinationId. */
	public VmBackupFileHandler(ProjectInfo info, BackupSet set, String backupJob, Object jobOptions, VddkVMHost host, String destinationId)
	{
		this(host);
		this.set = set;
		this.backupJob = backupJob;
	}

	/** The host's tree for the handler's set. */
	public VmNodeTree buildTree(boolean vmOnly, boolean selectedOnly) throws VmwareException
	{
		// Builds from the set stored by the longer constructor.
		return buildTree(set);
	}

	/** A tree of only a root. */
	public VmNodeTree createTree()
	{
		// The root node is made from the host alone, with no item of its own.
		return new VmNodeTree(new VmNode(this, host), new VmNodeTree[0]);
	}

	/** A tree of a copy of node, without children. */
	public VmNodeTree createNode(VmNode node)
	{
		// The copy has no parent until it is added under another tree.
		return new VmNodeTree(node.copy(), new VmNodeTree[0]);
	}

	/** Adds the items below the tree's node that the set relates to; of the VMs, only the one being backed up. */
	public void expand(VmNodeTree tree, boolean vmOnly, boolean selectedOnly) throws VmwareException
	{
		// Each call builds the children again and appends them, and nothing checks for children
		// that are already present.
		for (VmNodeTree c : build(tree.getNode(), set).getChildTrees())
		{
			// Non-VM children always pass; a VM passes only when no VM is current yet or its path
			// equals currentVm. Example: after setSnapshotProfile("/dc/vm1", p), a child /dc/vm2
			// is dropped while folders and disks are kept.
			if (currentVm == null || !c.getNode().isVm() || currentVm.equals(c.getNode().getPath()))
				tree.addChild(c);
		}
	}

	/**
	 * Returns the live list, so callers see entries added later.
	 */
	public ArrayList<String> getSkippedVms()
	{
		return skippedVms;
	}

	/**
	 * Filled by VmNodeTree.setError with entries of the form "path (message)".
	 */
	void addSkippedVm(String msg)
	{
		skippedVms.add(msg);
	}

	/**
	 * Also switches the VM that expand keeps, so it has to be called before that VM's tree is
	 * expanded. A later call for another VM replaces currentVm, while the earlier profile stays in
	 * the map.
	 */
	public void setSnapshotProfile(String treePath, String profile)
	{
		snapshotProfiles.put(treePath, profile);
		currentVm = treePath;
	}

	/** The file was backed up in this run. */
	public boolean isHandled(String fullPath)
	{
		return handled.contains(fullPath);
	}

	/**
	 * Called by VmFileBackupRunner after a file's stream has gone into the file backup; a path
	 * seen twice is stored once.
	 */
	void setHandled(String fullPath)
	{
		handled.add(fullPath);
	}

	/** A node of an item that the backup does not skip is matched with its last backup. */
	public boolean shouldCollect(VmNodeTree tree)
	{
		// Nodes without an item, and nodes that are skipped or excluded, are not matched.
		return tree.getNode().getItem() != null && !tree.isSkipped();
	}

	/** The backup file of the node as it is now. */
	public BackupFileLocal getCurrentFile(VmNodeTree tree) throws VmwareException
	{
		return createFile(tree);
	}

	/** The host's tree: its machines related to the set's selection, each with its disks. */
	public VmNodeTree buildTree(BackupSet set) throws VmwareException
	{
		return build(new VmNode(this, host), set);
	}

	private VmNodeTree build(VmNode node, BackupSet set) throws VmwareException
	{
		// Depth first: each matching child is built completely before the next one, and a child
		// that does not match drops its whole subtree.
		ArrayList<VmNodeTree> children = new ArrayList<VmNodeTree>();
		Collection<VmAttrib> items = node.getChildren();
		for (VmAttrib item : items)
		{
			VmNode child = new VmNode(this, host, item);
			if (child.matchesSet(set))
			{
				VmNodeTree tree = build(child, set);
				// Only folders can be excluded, judged by the folder's name. A folder the set
				// neither selects nor partly selects stays in the tree, but isSkipped reports it.
				tree.excluded = child.isFolderNode() && !set.isSelected(child.getName()) && !set.isPartial(child.getName());
				children.add(tree);
			}
		}
		// The VmNodeTree constructor sorts these children and links their parent.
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
		// The node resolves its own backup file.
		return tree.getNode().resolveBackupFile();
	}

	/** The backup file of an item: its inventory path, shown under its alias, of its extended type. */
	BackupFileLocal createBackupFile(VmFileAttrib file, String fullPath, String parentPath, String dirAlias, String filename, String fileAlias,
		VmExtAttrib extAttrib) throws VmwareException
	{
		BackupFileLocal bf = new BackupFileLocal();
		bf.setFullPath(fullPath);
		// A null or empty alias falls back to the file name.
		bf.setDisplayName(fileAlias == null || "".equals(fileAlias) ? filename : fileAlias);
		if (extAttrib != null)
			bf.setExtType(extAttrib.getExtType());
		// Without file attributes the last-modified time stays unset; otherwise it is stored as
		// its decimal string.
		if (file != null)
			bf.setLastModified(Long.toString(file.getLastModified()));
		return bf;
	}
}
