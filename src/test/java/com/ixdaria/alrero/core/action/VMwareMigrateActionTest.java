/*
 * Runs VMwareMigrateAction on a VM folder used by a run-direct session, with the VDDK datastore
 * folder given through a system property, and checks the move. When the datastore has no folder of
 * the VM's name, the files move into a new one, the source folder is gone, run returns true and
 * the job ends STOPPED. When a folder of that name already exists, run returns false, the VM's
 * files stay where they are, nothing is copied, and the status is ERROR.
 */
package com.ixdaria.alrero.core.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.JobState2;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.VMwareRestoreLocation;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectInfo;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

/** A VM run directly from its backup folder is migrated onto the host's datastore (VDDK stand-in). */
class VMwareMigrateActionTest
{
	@TempDir
	File dir;

	@AfterEach
	void clear()
	{
		System.clearProperty("com.ixdaria.afc.vmware.vddk.datastore");
	}

	/**
	 * Wires what the migrate action needs: a run-direct info naming the VM after its folder on an
	 * esx1 session, a restore context whose notifier reports to state, and a restore command
	 * around them. run gets the folder as an ORIGINAL location, an empty job list and both boolean
	 * flags false.
	 */
	private boolean migrate(File datastore, File vmFolder, JobState2 state) throws Exception
	{
		// Set before VddkSession is made, so everything built here works against this datastore
		// folder.
		System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());
		RunDirectInfo info = new RunDirectInfo(new VddkVMHost(new VddkSession("esx1")), vmFolder.getName(), "");
		RestoreContext context = new RestoreContext();
		context.notifier.addListener(state);
		VMwareRestoreCmd cmd = new VMwareRestoreCmd(context, new AppConfig(null), new RunDirectManager(info));
		return new VMwareMigrateAction(cmd).run(new VMwareRestoreLocation(RestoreLocation.ORIGINAL, vmFolder.getPath()), new RestoreJobListUtil(null), false, false);
	}

	@Test
	void movesTheRunDirectVmOntoTheDatastore() throws Exception
	{
		File datastore = new File(dir, "datastore");
		File vm = new File(dir, "rundirect/vm1");
		vm.mkdirs();
		datastore.mkdirs();
		Files.writeString(new File(vm, "vm1.vmdk").toPath(), "disk");
		Files.writeString(new File(vm, "vm1.vmx").toPath(), "config");
		JobState2 state = new JobState2();

		assertTrue(migrate(datastore, vm, state));
		assertEquals("disk", Files.readString(new File(datastore, "vm1/vm1.vmdk").toPath()));
		assertEquals("config", Files.readString(new File(datastore, "vm1/vm1.vmx").toPath()));
		assertFalse(vm.exists());
		assertEquals(JobStatus.STOPPED, state.status);
	}

	@Test
	void aVmOfTheSameNameOnTheDatastoreFailsTheStepAndLeavesTheVmRunning() throws Exception
	{
		File datastore = new File(dir, "datastore");
		File vm = new File(dir, "rundirect/vm1");
		vm.mkdirs();
		// An empty folder with the VM's name is enough for the datastore to hold a VM of the same
		// name.
		new File(datastore, "vm1").mkdirs();
		Files.writeString(new File(vm, "vm1.vmdk").toPath(), "disk");
		JobState2 state = new JobState2();

		assertFalse(migrate(datastore, vm, state));
		assertTrue(new File(vm, "vm1.vmdk").exists());
		assertFalse(new File(datastore, "vm1/vm1.vmdk").exists());
		assertEquals(JobStatus.ERROR, state.status);
	}
}
