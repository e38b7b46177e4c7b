/*
 * Stands for one file of a VirtualMachineItem in a backup and supplies its data. A non-disk file
 * is first copied by spool to the file that setSpoolTarget names, and open later reads that copy
 * back. A disk is never spooled, and open reads it from the host each time. read picks the source:
 * for a disk, the copy in the VM's ".snapshot" folder when there is one, and a VddkInputStream
 * through the session when the VM is a VddkVirtualMachineItem.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A file of a VM on the host's datastore, spooled to this computer before it is backed up. A disk
 * is read through the VM's VDDK session, from the VM's snapshot when it has one.
 */
public class VmFileItem extends VmAttrib implements VmwareItem
{
	private final VirtualMachineItem vm;
	private final String file;
	private final boolean disk;
	private boolean selected;
	private File spoolFile;

	public VmFileItem(VirtualMachineItem vm, String file, boolean disk)
	{
		super(vm.getName(), vm.getName() + "/" + file);
		this.vm = vm;
		this.file = file;
		this.disk = disk;
	}

	@Override
	public boolean matches(boolean related)
	{
		return true;
	}

	public void load()
	{
	}

	public boolean isAttachable()
	{
		return false;
	}

	public String getPath()
	{
		return getName();
	}

	public String getTreePath()
	{
		return null;
	}

	public String getRealPath()
	{
		return getName();
	}

	public ArrayList listFiles()
	{
		return null;
	}

	/**
	 * The VM's files other than its disks are spooled before its snapshot is taken; a disk is read
	 * when it is backed up, from the snapshot.
	 */
	public boolean needsSpooling()
	{
		return !disk;
	}

	/** The folder the file is spooled to. */
	public void setSpoolTarget(String folder, String name, String ext)
	{
		// Without a name the host's file name is kept; otherwise name and ext are joined, so
		// ("spool", "cfg", ".vmx") gives "spool/cfg.vmx".
		spoolFile = new File(folder, name == null ? file : name + (ext == null ? "" : ext));
	}

	/** The spooled copy; null before a spool target is set. */
	public File getSpoolFile()
	{
		return spoolFile;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/** Copies the file from the host to its spool target, reporting progress to the host's callback. */
	public void spool() throws IOException
	{
		// setSpoolTarget must come first, or spoolFile is null here. The size is taken from the
		// host's file before the copy and is used only for the progress figure.
		long size = new File(vm.getFolder(), file).length();
		spoolFile.getParentFile().mkdirs();
		try (InputStream is = read(); OutputStream out = new FileOutputStream(spoolFile))
		{
			byte[] buf = new byte[65536];
			long done = 0;
			// Copies in 64 KiB chunks until read reports no more data.
			for (int n; (n = is.read(buf)) > 0; )
			{
				out.write(buf, 0, n);
				done += n;
			}
			VmwareCallback cb = vm.getVmHost().getCallback();
			if (cb != null)
				cb.updateProgress(new VmSpoolProgress(getName(), size == 0 ? 100 : (int) (done * 100 / size)));
		}
	}

	/** The file's data for its backup: its spooled copy, or the disk from the host. */
	public InputStream open() throws IOException
	{
		// Spooled files are read from the local copy, so spool must have run before open; disks go
		// straight to read.
		return needsSpooling() ? Files.newInputStream(spoolFile.toPath()) : read();
	}

	/** The file on the host; a disk through the VM's VDDK session, from the VM's snapshot when it has one. */
	private InputStream read() throws IOException
	{
		File source = new File(vm.getFolder(), file);
		File snapshot = new File(new File(vm.getFolder(), ".snapshot"), file);
		// Only a VddkVirtualMachineItem gives a session; for any other VM, disks are read as plain
		// files.
		VddkSession session = vm instanceof VddkVirtualMachineItem ? ((VddkVirtualMachineItem) vm).getVddkSession() : null;
		if (disk && session != null)
			return new VddkInputStream(session, vm.getVmName() + (snapshot.isFile() ? "/.snapshot/" : "/") + file, "", (snapshot.isFile() ? snapshot : source).length(), null);
		// Non-disk files are always read from the VM's folder, never from ".snapshot".
		return Files.newInputStream((disk && snapshot.isFile() ? snapshot : source).toPath());
	}
}
