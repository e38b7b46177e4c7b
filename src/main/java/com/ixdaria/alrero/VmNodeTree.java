/*
 * A mutable tree of VmNode objects whose children are kept in an array and sorted at construction:
 * null nodes first, then non-file nodes, then file nodes, each group by name. Trees are linked
 * both ways through parent, and addChild, detach and attach keep the links in step. addNode
 * creates missing trees for every step of an inventory path. The skip, exclude, status and
 * selection tests here are what VmFileBackupRunner uses to decide what goes into the backup.
 * setError reports skipped VMs to the node's owning VmBackupFileHandler.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmErrorUtil;
import com.ixdaria.afc.vmware.attrib.VmFileItem;
import com.ixdaria.afc.vmware.attrib.VmwareItem;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of the tree of what a VMware backup takes (the host, its machines, their disks) with the
 * trees of its children, folders first, then by name.
 */
public class VmNodeTree
{
	/**
	 * Read directly by the comparator and by the other trees of the package.
	 */
	final VmNode l_node;
	private VmNodeTree[] children;
	private VmNodeTree parent;
	/** The set deselects the node (a machine under a selected host). */
	boolean excluded = false;
	/** The backup leaves the node out. */
	private boolean skipped = false;

	VmNodeTree(VmNode node, VmNodeTree[] children)
	{
		this.l_node = node;
		this.children = children;
		// Sorts the given array in place, so the caller's array is reordered. Children added later
		// through addChild are appended without sorting.
		Arrays.sort(this.children, new FoldersFirstComparator(this));
		for (VmNodeTree c : children)
			c.parent = this;
	}

	public VmNodeTree getParent()
	{
		return parent;
	}

	public void addChild(VmNodeTree child)
	{
		// The array is replaced by a copy one slot longer, so a reference obtained earlier from
		// getChildTrees no longer sees the new child.
		VmNodeTree[] c = Arrays.copyOf(children, children.length + 1);
		c[children.length] = child;
		children = c;
		// The child's link in any former parent is not cleared here; attach detaches it first.
		child.parent = this;
	}

	/** Takes the tree out of its parent. */
	public void detach()
	{
		if (parent != null)
		{
			// Removes the first element equal to this tree; VmNodeTree does not override equals,
			// so that is this same object.
			ArrayList<VmNodeTree> c = new ArrayList<VmNodeTree>(Arrays.asList(parent.children));
			c.remove(this);
			parent.children = c.toArray(new VmNodeTree[c.size()]);
			parent = null;
		}
	}

	/** Moves a tree under this one. */
	public void attach(VmNodeTree child)
	{
		child.detach();
		addChild(child);
	}

	public VmNodeTree getTopNode()
	{
		VmNodeTree t = this;
		while (t.parent != null)
			t = t.parent;
		return t;
	}

	public VirtualMachineItem getVm()
	{
		// Returns null for any node that is not a VM.
		return l_node.isVm() ? (VirtualMachineItem) l_node.getItem() : null;
	}

	/** The trees of the VMs below this one; null when there is none. */
	public VmNodeTree[] getVmNodes()
	{
		ArrayList<VmNodeTree> vms = new ArrayList<VmNodeTree>();
		collectVms(vms);
		// Returns null rather than an empty array, so callers have to test for null, as
		// checkVmUuid does.
		return vms.isEmpty() ? null : vms.toArray(new VmNodeTree[vms.size()]);
	}

	private void collectVms(ArrayList<VmNodeTree> vms)
	{
		// Descent stops at a VM, so trees below a VM are not searched; other nodes are searched
		// depth first.
		for (VmNodeTree c : children)
		{
			if (c.l_node.isVm())
				vms.add(c);
			else
				c.collectVms(vms);
		}
	}

	/** The backup leaves the node out: marked so, or the set deselects it. */
	public boolean isSkipped()
	{
		return skipped || excluded;
	}

	public void markSkipped()
	{
		skipped = true;
	}

	public boolean isDeleted()
	{
		return "deleted".equals(l_node.getStatus());
	}

	/** A file listed for the backup is selected itself; another node when the set selects it or something below it. */
	public boolean isSelected(BackupSet set)
	{
		VmwareItem item = l_node.getItem();
		if (item instanceof VmFileItem)
			return ((VmFileItem) item).isSelected();
		// Tests the node's path, whereas VmBackupFileHandler.build tests a folder's name.
		return set.isSelected(l_node.getPath()) || set.isPartial(l_node.getPath());
	}

	/** The backup failed on the node; a skipped one is listed among the skipped VMs of the handler. */
	public void setError(Exception e, boolean skip)
	{
		// The "error" status also makes VmFileBackupRunner pass over the node, even when skip is
		// false.
		l_node.setStatus("error");
		if (skip)
		{
			markSkipped();
			l_node.owner.addSkippedVm(l_node.getPath() + " (" + VmErrorUtil.getMessage(e) + ")");
		}
	}

	/** The UUID of the node's VM when another VM of the tree has it too; null when it is unique. */
	public String checkVmUuid()
	{
		// The node must be a VM with a UUID; otherwise getVm() or getUuid() is null and this line
		// throws a NullPointerException.
		String uuid = getVm().getUuid();
		VmNodeTree[] vms = getTopNode().getVmNodes();
		for (int i = 0; vms != null && i < vms.length; i++)
		{
			// Compares by identity so the node does not match itself. The first other VM with the
			// same UUID ends the search.
			if (vms[i] != this && uuid.equals(vms[i].getVm().getUuid()))
				return uuid;
		}
		return null;
	}

	/**
	 * The tree at an inventory path below this one, made (with the trees of the paths above it)
	 * when there is none; a file's item replaces the item of an existing tree.
	 */
	public VmNodeTree addNode(String path, VmwareItem item, boolean isFile)
	{
		// find searches only the trees below this one, never this node itself.
		VmNodeTree t = find(path);
		if (t == null)
		{
			int i = path.lastIndexOf('/');
			// Example: adding "/a/b/c" with nothing present creates "/a", then "/a/b" (both with a
			// null item), then "/a/b/c". A path whose only '/' is at index 0, such as "/a", goes
			// straight under this tree.
			VmNodeTree p = i > 0 ? addNode(path.substring(0, i), null, false) : this;
			// The new node is created by this tree's node from the item, which is null for an
			// intermediate path.
			t = new VmNodeTree(l_node.createNode((VmAttrib) item, path), new VmNodeTree[0]);
			p.addChild(t);
		}
		else if (item != null && (isFile || t.l_node.getItem() == null))
		{
			// An existing tree gets the new item only for a file, or when it had no item yet, as
			// an intermediate tree made earlier does.
			t.l_node.setAttrib((VmAttrib) item);
		}
		return t;
	}

	private VmNodeTree find(String path)
	{
		// A pre-order search: a direct child is checked before its subtree, and the first match
		// wins.
		for (VmNodeTree c : children)
		{
			if (path.equals(c.l_node.getPath()))
				return c;
			VmNodeTree t = c.find(path);
			if (t != null)
				return t;
		}
		return null;
	}

	public VmNode getNode()
	{
		return l_node;
	}

	public VmNodeTree[] getChildTrees()
	{
		return children;
	}

	/** A hidden item of the host (a datastore's system folder, ".sdd.sf", ".vSphere-HA"...). */
	public boolean isHidden()
	{
		return l_node != null && l_node.getLabel().startsWith(".");
	}

	public boolean isExcluded()
	{
		return excluded;
	}

	/** The file differs from its last backup: its time, size or kind changed. */
	public boolean isChanged(BackupFileLocal file, BackupFileLocal last)
	{
		// String.valueOf lets null values compare as "null", so two nulls count as equal. A
		// missing last backup always counts as a change.
		return last == null || !String.valueOf(file.getLastModified()).equals(String.valueOf(last.getLastModified()))
			|| file.getFileSize() != last.getFileSize() || !String.valueOf(file.getExtType()).equals(String.valueOf(last.getExtType()));
	}

	/** The tree that follows this one when trees are chained; a host's children are in getChildTrees, none is chained. */
	public VmNodeTree getNextSibling()
	{
		// Always returns null.
		return null;
	}

	/**
	 * Raw Comparator; owner is kept but not used in compare.
	 */
	static class FoldersFirstComparator
		implements Comparator
	{

		final VmNodeTree owner;

		FoldersFirstComparator(VmNodeTree owner)
		{
			this.owner = owner;
		}

		@Override
		public int compare(Object first, Object second)
		{
			try
			{
				// Objects that are not trees count as equal.
				if((first instanceof VmNodeTree) == false || (second instanceof VmNodeTree) == false)
				{
					return 0;
				}
				// A tree with a null node sorts before any other.
				if(((VmNodeTree)first).l_node == null)
				{
					return -1;
				}
				if(((VmNodeTree)second).l_node == null)
				{
					return 1;
				}
				boolean firstIsFile = ((VmNodeTree)first).l_node.isFileNode();
				boolean secondIsFile = ((VmNodeTree)second).l_node.isFileNode();
				if(firstIsFile && !secondIsFile)
				{
					return 1;
				}
				if(!firstIsFile && secondIsFile)
				{
					return -1;
				} else
				{
					// Non-file nodes sort before file nodes. Within a group, names are ordered by
					// String.compareTo, so uppercase sorts before lowercase.
					return ((VmNodeTree)first).l_node.getName().compareTo(((VmNodeTree)second).l_node.getName());
				}
			}
			catch(Exception exception)
			{
				// Any exception, for example a null name, makes the pair count as equal.
				return 0;
			}
		}
	}
}
