/*
 * Runs VmBackupAction over VMs kept as folders of a local datastore, reached through a VddkSession
 * whose datastore folder is set by a system property that is cleared after each test. The
 * session's snapshot step is overridden to change the first disk just before the snapshot and
 * overwrite it right after, so a backed-up disk ending in ", at the snapshot" shows that it was
 * read from the snapshot. vm2 is deselected, and the log lines from the backup set event are
 * collected in Log and checked for errors and for the spooling of a VM's configuration file. A
 * non-VDDK run wraps every VM as a plain VirtualMachineItem.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.core.backup.file.FileBackup;
import com.ixdaria.obx.cxp.cloud.LocalDestination;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventListener;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The vSphere VM backup (VmBackupAction through VmBackupHelper) of the VMs of the VDDK stand-in's
 * datastore to a destination folder: each selected VM's files are spooled, its disks read from a
 * snapshot, and backed up.
 */
class VmBackupHelperTest
{
	@TempDir
	File dir;

	@AfterEach
	void clearDatastore()
	{
		System.clearProperty("com.ixdaria.afc.vmware.vddk.datastore");
	}

	/**
	 * Each log event becomes "level message", so the tests can look for lines starting with ERRO.
	 */
	public static class Log implements EventListener
	{
		final ArrayList<String> lines = new ArrayList<String>();

		public void onLogBackup(Object o)
		{
			LogEvent e = (LogEvent) o;
			lines.add(e.level + " " + e.message);
		}
	}

	private Log backup(File datastore) throws Exception
	{
		return backup(datastore, true);
	}

	private Log backup(File datastore, boolean vddk) throws Exception
	{
		// The property must be set before the session below is created, since the datastore folder
		// is read from it.
		System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());
		AppSetFixture app = new AppSetFixture(dir, "VMware Virtualization", "VMwareSettings",
			"    <Value name=\"username\" type=\"string\" data=\"root\" />\n    <Value name=\"password\" type=\"string\" data=\"\" />\n"
			+ "    <Value name=\"host\" type=\"string\" data=\"esx1\" />\n    <Value name=\"port\" type=\"string\" data=\"443\" />\n"
			+ "    <Value name=\"ssh-port\" type=\"string\" data=\"22\" />\n", "esx1");
		ProjectInfo project = app.f.project();
		BackupSetType set = project.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// The selection call drops esx1/vm2 from the set, so only vm1 and vm3 are backed up.
		set.doUserSelect("esx1/vm2", null, false);
		// The VMs write their first disks up to the snapshot and go on after it: the backup takes the disk at the snapshot.
		VSphereHost host = new VSphereHost(new VddkSession("esx1")
		{
			@Override
			public boolean createSnapshot(String vm) throws VddkException
			{
				try
				{
					File disk = new File(datastore, vm + "/disk1.vmdk");
					FileBackupFixture.write(disk, Files.readString(disk.toPath()) + ", at the snapshot");
					boolean taken = super.createSnapshot(vm);
					FileBackupFixture.write(disk, "written after the snapshot");
					return taken;
				}
				catch (java.io.IOException e)
				{
					// The IOException is rethrown as VddkException, the only checked exception
					// this method declares.
					throw new VddkException(e.getMessage());
				}
			}
		}, "root", "", "443", "22")
		{
			@Override
			public java.util.Collection<com.ixdaria.afc.vmware.attrib.VmAttrib> getVms() throws com.ixdaria.afc.vmware.VmwareException
			{
				// A non-VDDK set reads its VMs as plain virtual machine items.
				ArrayList<com.ixdaria.afc.vmware.attrib.VmAttrib> vms = new ArrayList<>();
				for (com.ixdaria.afc.vmware.attrib.VmAttrib vm : super.getVms())
					vms.add(vddk ? vm : new com.ixdaria.afc.vmware.attrib.VirtualMachineItem(this, ((com.ixdaria.afc.vmware.attrib.VirtualMachineItem) vm).getVmName()));
				return vms;
			}
		};
		File dest = new File(dir, "dest");
		BackupSetEvent event = new BackupSetEvent();
		Log log = new Log();
		event.addListener(log);
		// The backup writes to the dest folder, under a folder named after the host, and spools VM
		// files to the spool folder.
		new VmBackupAction(project, new VmBackupAction.BackupManager(null, false), set,
			new LocalDestination("d1", "Local", new LocalAccessInfo("", dest.getPath())), host,
			new FileBackup(dest, "2026-01-01-10-00-00"), "2026-01-01-10-00-00", null, event, new File(dir, "spool")).run();
		return log;
	}

	@Test
	void backsUpTheSelectedVmFromItsSnapshot() throws Exception
	{
		File datastore = new File(dir, "datastore");
		FileBackupFixture.write(new File(datastore, "vm1/disk1.vmdk"), "disk of vm1");
		FileBackupFixture.write(new File(datastore, "vm1/vm1.vmx"), "config of vm1");
		// The .vmx.lck file is present in the datastore but must not reach the backup.
		FileBackupFixture.write(new File(datastore, "vm1/vm1.vmx.lck"), "");
		FileBackupFixture.write(new File(datastore, "vm2/disk1.vmdk"), "disk of vm2");
		FileBackupFixture.write(new File(datastore, "vm3/disk1.vmdk"), "disk of vm3");

		Log log = backup(datastore);

		File dest = new File(dir, "dest/esx1");
		// vm1's disk shows the text added at the snapshot and not the later "written after the
		// snapshot".
		assertEquals("disk of vm1, at the snapshot", Files.readString(new File(dest, "vm1/disk1.vmdk").toPath()), log.lines.toString());
		assertEquals("config of vm1", Files.readString(new File(dest, "vm1/vm1.vmx").toPath()));
		assertFalse(new File(dest, "vm1/vm1.vmx.lck").exists());
		assertFalse(new File(dest, "vm2").exists(), "deselected");
		assertEquals("disk of vm3, at the snapshot", Files.readString(new File(dest, "vm3/disk1.vmdk").toPath()));
		// The vm1 configuration file has to be spooled exactly once in the log.
		assertEquals(1, log.lines.stream().filter(l -> l.contains("VMWARE_SPOOLING_FILE [esx1/vm1/vm1.vmx]")).count(), "spooled once");
		assertFalse(new File(datastore, "vm1/.snapshot").exists(), "snapshot removed");
		assertTrue(log.lines.stream().noneMatch(l -> l.startsWith("ERRO")), log.lines.toString());
	}

	@Test
	void aLaterBackupMatchesTheFilesOfTheLastOne() throws Exception
	{
		File datastore = new File(dir, "datastore");
		FileBackupFixture.write(new File(datastore, "vm1/disk1.vmdk"), "disk of vm1");
		backup(datastore);
		FileBackupFixture.write(new File(datastore, "vm1/disk1.vmdk"), "disk of vm1, changed");
		// The new disk is not disk1, so the snapshot override leaves it alone and it is backed up
		// as written.
		FileBackupFixture.write(new File(datastore, "vm1/disk2.vmdk"), "new disk");

		Log log = backup(datastore);

		File dest = new File(dir, "dest/esx1");
		// The second backup carries the changed first disk, again read at the snapshot.
		assertEquals("disk of vm1, changed, at the snapshot", Files.readString(new File(dest, "vm1/disk1.vmdk").toPath()));
		assertEquals("new disk", Files.readString(new File(dest, "vm1/disk2.vmdk").toPath()));
		assertTrue(log.lines.stream().noneMatch(l -> l.startsWith("ERRO")), log.lines.toString());
	}

	@Test
	void backsUpAVmOfANonVddkSet() throws Exception
	{
		File datastore = new File(dir, "datastore");
		FileBackupFixture.write(new File(datastore, "vm1/disk1.vmdk"), "disk of vm1");
		FileBackupFixture.write(new File(datastore, "vm1/vm1.vmx"), "config of vm1");

		Log log = backup(datastore, false);

		File dest = new File(dir, "dest/esx1");
		// A non-VDDK run still backs up the VM's configuration file.
		assertEquals("config of vm1", Files.readString(new File(dest, "vm1/vm1.vmx").toPath()), log.lines.toString());
		assertTrue(log.lines.stream().noneMatch(l -> l.startsWith("ERRO")), log.lines.toString());
	}
}
