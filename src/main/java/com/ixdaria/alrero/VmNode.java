/*
 * Models one entry of a VM backup tree in one of three kinds fixed by its constructor: "root" for
 * the host, "normal" for a VMware attribute, and "extend" for a plain path. getName, getChildren
 * and resolveBackupFile branch on the kind and on the attribute's type. Root and attribute-less
 * nodes fall back to the host's children or to the extended path. Backup files are built through
 * the owning VmBackupFileHandler, and the flag decides whether they carry the file alias. copy
 * duplicates a node and clones its local files.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Node of the VM backup tree: the root, an entry backed by a VM attribute,
 * or an extended path.
 */
public class VmNode
{
	private String l_kind = "";

	com.ixdaria.afc.vmware.attrib.VmAttrib l_attrib;

	private VddkVMHost l_host;

	private String l_extendPath = "";

	/**
	 * When false, every backup file built here gets "" instead of the attribute's file alias.
	 */
	private boolean l_flag = true;

	/**
	 * Read by resolveBackupFile to carry the last-modified time onto a file attribute, and used by
	 * LocalCopyBackup as the file of the node's last backup.
	 */
	private BackupFileLocal l_localFile;

	/**
	 * LocalCopyBackup hands each file in this list to processFile when it walks the node.
	 */
	private List<BackupFileLocal> l_localFiles = new LinkedList<BackupFileLocal>();

	/** "normal", or "error" once the backup failed on the node. */
	private String l_status = "normal";

	/** The file of the node's last backup, matched from the destination's listing. */
	private BackupFileLocal l_currentFile;

	final VmBackupFileHandler owner;

	VmNode(VmBackupFileHandler owner, VddkVMHost host)
	{
		this.owner = owner;
		l_kind = "root";
		l_host = host;
	}

	VmNode(VmBackupFileHandler owner, VddkVMHost host, com.ixdaria.afc.vmware.attrib.VmAttrib attrib)
	{
		this.owner = owner;
		l_kind = "normal";
		l_attrib = attrib;
		l_host = host;
	}

	VmNode(VmBackupFileHandler owner, VddkVMHost host, String extendPath)
	{
		this.owner = owner;
		l_kind = "extend";
		l_extendPath = extendPath;
		l_host = host;
	}

	public String getKind()
	{
		return l_kind;
	}

	/** A node of the same host and handler: of the item, or at the path when there is none. */
	final VmNode createNode(com.ixdaria.afc.vmware.attrib.VmAttrib attrib, String path)
	{
		return attrib != null ? new VmNode(owner, l_host, attrib) : new VmNode(owner, l_host, path);
	}

	public com.ixdaria.afc.vmware.attrib.VmwareItem getItem()
	{
		return l_attrib instanceof com.ixdaria.afc.vmware.attrib.VmwareItem ? (com.ixdaria.afc.vmware.attrib.VmwareItem) l_attrib : null;
	}

	public boolean isVm()
	{
		return l_attrib instanceof com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
	}

	/** The node's inventory path: its item's name, its extended path, "" for the root. */
	public String getPath()
	{
		return getName();
	}

	public String getStatus()
	{
		return l_status;
	}

	void setStatus(String status)
	{
		l_status = status;
	}

	public void setCurrentFile(BackupFileLocal file)
	{
		l_currentFile = file;
	}

	public com.ixdaria.afc.vmware.attrib.VmAttrib getAttrib()
	{
		return l_attrib;
	}

	final boolean checkHost()
	{
		return l_host.isConnected();
	}

	public void setAttrib(com.ixdaria.afc.vmware.attrib.VmAttrib newAttrib)
	{
		l_attrib = newAttrib;
	}

	public boolean getFlag()
	{
		return l_flag;
	}

	public void setFlag(boolean newFlag)
	{
		l_flag = newFlag;
	}

	final Collection<com.ixdaria.afc.vmware.attrib.VmAttrib> getChildren()
			throws com.ixdaria.afc.vmware.VmwareException
	{
		// An attribute lists its own children; a node without one, such as the root or an extend
		// node, lists the host's children, and null comes back only when there is neither.
		if (l_attrib != null)
		{
			return l_attrib.getChildren();
		}
		if (l_host != null)
		{
			return l_host.getChildren(true);
		}
		else
		{
			return null;
		}
	}

	public String getName()
	{
		if (l_kind.equals("extend"))
		{
			return l_extendPath;
		}
		else if (l_kind.equals("normal") && l_attrib != null)
		{
			return l_attrib.getName();
		}
		else
		{
			// The root, and a "normal" node whose attribute is null, also get "".
			return "";
		}
	}

	public String getLabel()
	{
		if (l_attrib != null)
		{
			return l_attrib.getDisplayName();
		}
		else
		{
			return "";
		}
	}

	public boolean isFileNode()
	{
		return (l_attrib instanceof com.ixdaria.afc.vmware.attrib.VmFileAttrib);
	}

	public boolean isFolderNode()
	{
		return (l_attrib instanceof com.ixdaria.afc.vmware.attrib.VmFolderAttrib);
	}

	final BackupFileLocal resolveBackupFile()
			throws com.ixdaria.afc.vmware.VmwareException
	{
		// The file-attribute check comes before the kind, so a file attribute goes through
		// buildFileFromPlain whatever the kind; its last-modified time is first overwritten with
		// that of the last backup file.
		if (l_attrib instanceof com.ixdaria.afc.vmware.attrib.VmFileAttrib)
		{
			BackupFileLocal localFile = getLocalFile();
			if (localFile != null)
			{
				((com.ixdaria.afc.vmware.attrib.VmFileAttrib) l_attrib).setLastModified(localFile
						.getLongLastModified());
			}
			return buildFileFromPlain((com.ixdaria.afc.vmware.attrib.VmFileAttrib) l_attrib);
		}
		else if ("normal".equals(l_kind))
		{
			return buildFile(l_attrib);
		}
		else
		{
			// Root nodes reach this branch too, with "" as the path.
			return buildFileWithPath(l_attrib, l_extendPath);
		}
	}

	private BackupFileLocal buildFile(com.ixdaria.afc.vmware.attrib.VmAttrib attrib)
			throws com.ixdaria.afc.vmware.VmwareException
	{
		// Returns null when there is no attribute or it has no full path, so a normal node can
		// resolve to no file.
		if (attrib != null && attrib.getFullPath() != null)
		{
			return owner.createBackupFile(null, attrib.getFullPath(), attrib.getParentPath(),
					attrib.getDirAlias(), attrib.getFilename(), getFlag() ? attrib.getFileAlias() : "",
					attrib.getExtAttrib());
		}
		return null;
	}

	private BackupFileLocal buildFileWithPath(com.ixdaria.afc.vmware.attrib.VmAttrib attrib,
			String fullPath)
			throws com.ixdaria.afc.vmware.VmwareException
	{
		String dirAlias = VddkVMHost.getDefaultDirAlias();
		String filename = fullPath;
		String fileAlias = "";
		com.ixdaria.afc.vmware.attrib.VmExtAttrib xAttrib = null;

		try
		{
			// For example, "a/b/disk.vmdk" gives "disk.vmdk", and a path without "/" is kept whole
			// because lastIndexOf returns -1; if a call throws, filename stays the full path.
			if (filename.endsWith(VddkVMHost.getRootFilename()))
			{
				filename = VddkVMHost.getRootFilename();
			}
			else
			{
				filename = filename.substring(filename.lastIndexOf("/") + 1);
			}
		}
		catch (Exception e)
		{
			// Ignore
		}
		// An attribute, when present, replaces every path-derived value; the parent path is always
		// null here.
		if (attrib != null)
		{
			dirAlias = attrib.getDirAlias();
			filename = attrib.getFilename();
			fileAlias = getFlag() ? attrib.getFileAlias() : "";
			xAttrib = attrib.getExtAttrib();
		}
		return owner.createBackupFile(null, fullPath, null, dirAlias, filename,
				fileAlias, xAttrib);
	}

	private BackupFileLocal buildFileFromPlain(com.ixdaria.afc.vmware.attrib.VmFileAttrib attrib)
			throws com.ixdaria.afc.vmware.VmwareException
	{
		return owner.createBackupFile(attrib, attrib.getFullPath(), attrib.getParentPath(),
				attrib.getDirAlias(), attrib.getFilename(), getFlag() ? attrib.getFileAlias() : "",
				attrib.getExtAttrib());
	}

	public boolean matchesSet(BackupSet backupSet)
	{
		// Only a "normal" node with an attribute can fail the match; root, extend and
		// attribute-less nodes always match.
		if (getKind().equals("normal"))
		{
			com.ixdaria.afc.vmware.attrib.VmAttrib attrib = getAttrib();
			if (attrib != null)
			{
				if (!attrib.matches(backupSet.isRelated(getName())))
				{
					return false;
				}
			}
		}
		return true;
	}

	public BackupFileLocal getLocalFile()
	{
		return l_localFile;
	}

	public void setLocalFile(BackupFileLocal localFile)
	{
		l_localFile = localFile;
	}

	public void addLocalFile(BackupFileLocal localFile)
	{
		l_localFiles.add(localFile);
	}

	public List<BackupFileLocal> getLocalFiles()
	{
		return l_localFiles;
	}

	public VmNode copy()
	{
		// The root constructor only sets owner and host, and the kind and other fields are
		// overwritten after it. Status and current file are not copied, so the copy starts as
		// "normal" with no current file; it shares l_localFile, while each listed local file is
		// cloned.
		VmNode node = new VmNode(owner, l_host);
		node.l_kind = l_kind;
		node.l_host = l_host;
		node.l_attrib = l_attrib;
		node.l_extendPath = l_extendPath;
		node.l_flag = l_flag;
		node.l_localFile = l_localFile;
		for (BackupFileLocal localFile : l_localFiles)
		{
			node.l_localFiles.add(localFile.clone());
		}
		return node;
	}

	@Override
	public Object clone()
	{
		// Delegates to copy, so Object.clone is never reached and no CloneNotSupportedException
		// can arise.
		return copy();
	}
}
