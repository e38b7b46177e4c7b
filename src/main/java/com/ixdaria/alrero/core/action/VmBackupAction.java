/*
 * Drives one backup of a VMware set to one destination: run installs a VmBackupHelper as the
 * host's callback, lets it perform the whole backup, then removes the callback even on failure.
 * The helper calls back into this class for logging, VM readiness checks, snapshot handling, spool
 * paths and the interrupt flag, and reads the package-private fields directly. BackupManager is
 * the part shared with the actions of the same backup to other destinations: the choice dialog,
 * the local-copy switch and the datastore details already found per VM UUID. Per-VM status is kept
 * here by VM path.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.VmDatastoreInfo;
import com.ixdaria.afc.vmware.VmPoweredOnException;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmwareItem;
import com.ixdaria.alrero.VmBackupFileHandler;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.core.backup.file.FileBackup;
import com.ixdaria.obx.core.backup.hotUpload.HotUploadTask;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.ui.ChoiceDialog;
import com.vmware.vim25.ManagedObjectReference;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The backup of a VMware set's VMs on a vSphere host to one destination (VmBackupHelper does the
 * work): each VM's files are spooled to this computer, from a snapshot, and backed up to the
 * destination's file backup. Its log goes to the backup's event as LogEvents of level "INFO",
 * "WARN", "ERRO", "HIDE" or "STEP".
 */
public class VmBackupAction
{
	/** What the actions of one backup to several destinations share (and lock). */
	public static class BackupManager
	{
		/**
		 * The dialog handed to the helper through getChoiceDialog; this class only stores it.
		 */
		private final ChoiceDialog choiceDialog;
		/**
		 * Fixed at construction; reported by isLocalCopyEnabled.
		 */
		private final boolean localCopyEnabled;
		/**
		 * Datastore details kept as strings keyed by VM UUID, so later actions of the same backup
		 * can reuse what an earlier VM lookup found.
		 */
		private final HashMap<String, String> datastoreInfo = new HashMap<String, String>();

		public BackupManager(ChoiceDialog choiceDialog, boolean localCopyEnabled)
		{
			this.choiceDialog = choiceDialog;
			this.localCopyEnabled = localCopyEnabled;
		}

		public ChoiceDialog getChoiceDialog()
		{
			return choiceDialog;
		}

		public boolean isLocalCopyEnabled()
		{
			return localCopyEnabled;
		}

		/** The datastore of the VM of a UUID, as an earlier VM of the backup found it; null when none. */
		public VmDatastoreInfo getDatastoreInfo(String uuid)
		{
			// Returns null both for an unknown UUID and for one stored with a null value.
			String v = datastoreInfo.get(uuid);
			// A new VmDatastoreInfo is parsed from the stored string on every call, so callers
			// never share an instance.
			return v == null ? null : new VmDatastoreInfo(v);
		}

		public void putDatastoreInfo(String uuid, String value)
		{
			// A second put for the same UUID replaces the earlier value.
			datastoreInfo.put(uuid, value);
		}
	}

	/**
	 * Package-private, like the fields below, so VmBackupHelper can read the backup's inputs
	 * directly.
	 */
	final ProjectInfo appInfo;
	final BackupManager backupManager;
	final BackupSet backupSet;
	final AbstractDestination destination;
	final VSphereHost vmHost;
	final FileBackup fileBackup;
	final String backupJob;
	final Object jobOptions;
	/** The upload running beside the walk; none when the files are backed up as they are walked. */
	HotUploadTask hotUploadTask;
	/** Hosts whose licence was logged. */
	final ArrayList<ManagedObjectReference> checkedHosts = new ArrayList<ManagedObjectReference>();
	/**
	 * Every log line of this action is fired on this event.
	 */
	private final BackupSetEvent event;
	/**
	 * Root folder under which getSpoolPath places each VM's files.
	 */
	private final File spoolDir;
	/**
	 * Status per VM path, kept by setVmStatus; a VM absent from the map has no status in this
	 * backup.
	 */
	private final HashMap<String, String> vmStatus = new HashMap<String, String>();
	/**
	 * Volatile so a call to interrupt from another thread is seen by the backup thread polling
	 * isInterrupted.
	 */
	private volatile boolean interrupted = false;

	public VmBackupAction(ProjectInfo appInfo, BackupManager backupManager, BackupSet backupSet, AbstractDestination destination,
		VSphereHost vmHost, FileBackup fileBackup, String backupJob, Object jobOptions, BackupSetEvent event, File spoolDir)
	{
		this.appInfo = appInfo;
		this.backupManager = backupManager;
		this.backupSet = backupSet;
		this.destination = destination;
		this.vmHost = vmHost;
		this.fileBackup = fileBackup;
		this.backupJob = backupJob;
		this.jobOptions = jobOptions;
		this.event = event;
		this.spoolDir = spoolDir;
	}

	/** Backs up the set's VMs; the host's messages go to the helper while it runs. */
	public void run() throws Exception
	{
		// The helper is given this action so it can call back into it and read its fields.
		VmBackupHelper helper = new VmBackupHelper(this);
		// Set before the backup starts so host messages arrive at the helper for the whole run.
		vmHost.setCallback(helper);
		try
		{
			// The result of createHotUploadTask is cast to VmBackupFileHandler; any other type
			// throws ClassCastException before the backup begins, with the callback still cleared
			// by the finally block.
			helper.backupVmwareSet((VmBackupFileHandler) helper.createHotUploadTask());
		}
		finally
		{
			// Runs on success and on any exception, so the host never keeps a callback to a
			// finished helper.
			vmHost.setCallback(null);
		}
	}

	/** Stops the backup before its next step. */
	public void interrupt()
	{
		// Only sets the flag; the backup stops when the helper next checks isInterrupted.
		interrupted = true;
	}

	boolean isInterrupted()
	{
		return interrupted;
	}

	/** The local copy of the VMs; none: this backup spools from the host. */
	LocalCopyBackup getLocalCopyBackup()
	{
		// Always null here, so callers must handle a missing local copy.
		return null;
	}

	/**
	 * Always null: no filter is supplied by this action.
	 */
	FileFilter getFileFilter()
	{
		return null;
	}

	private void log(String level, String msg)
	{
		// A new LogEvent is made for every call and fired at once on the backup's event.
		LogEvent e = new LogEvent();
		e.level = level;
		e.message = msg;
		event.fireLogBackupEvent(e);
	}

	/**
	 * The detail argument does not change what is logged; every call goes out at level "INFO". The
	 * same holds for the other level helpers below.
	 */
	void logInfo(String msg, boolean detail)
	{
		log("INFO", msg);
	}

	void logWarning(String msg, boolean detail)
	{
		log("WARN", msg);
	}

	void logError(String msg, boolean detail)
	{
		log("ERRO", msg);
	}

	void logHidden(String msg)
	{
		log("HIDE", msg);
	}

	/**
	 * Both detail and progress are ignored; the message is logged at level "STEP".
	 */
	void logStep(String msg, boolean detail, boolean progress)
	{
		log("STEP", msg);
	}

	/** The VM can be backed up now: it is on the host; a running VM needs a snapshot. */
	boolean isVmReady(VirtualMachineItem vm) throws VmwareException
	{
		// A powered-on VM is checked first: if it cannot have a snapshot this throws instead of
		// returning false, so the caller sees why it was skipped.
		if (vm.isPoweredOn() && vm.isSnapshotUnsupported())
			throw new VmPoweredOnException("Virtual machine \"" + vm.getPath() + "\" is powered on and cannot have a snapshot");
		try
		{
			// Loading the VM is the readiness test: any exception from load counts as not ready
			// and is swallowed, with no log line.
			vm.load();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The state of the VM in this backup; null when it is not being backed up. */
	void setVmStatus(VirtualMachineItem vm, String status)
	{
		// Keyed by the VM's path, so two VM items with the same path share one entry.
		if (status == null)
			vmStatus.remove(vm.getPath());
		else
			vmStatus.put(vm.getPath(), status);
	}

	/**
	 * Removes the backup's snapshot of the VM (a snapshot left by an earlier backup when starting);
	 * false when there was none to remove.
	 */
	boolean updateVmSnapshot(VirtualMachineItem vm, boolean starting, boolean force)
	{
		// Marks the VM "backup" when starting and clears its status otherwise, before the snapshot
		// is removed.
		setVmStatus(vm, starting ? "backup" : null);
		// The returned flag comes straight from the host's removeSnapshot.
		return vmHost.removeSnapshot(vm);
	}

	/** Takes the VM's snapshot that the backup reads its disks from. */
	boolean createSnapshot(VirtualMachineItem vm) throws VmwareException
	{
		return vmHost.createSnapshot(vm);
	}

	/** The folder a VM's files (or a disk's, in its VM's folder) are spooled to. */
	String getSpoolPath(VmwareItem item)
	{
		// A VM uses its own path; any other item must be a VmAttrib (otherwise ClassCastException)
		// and uses its parent's path, so a disk lands in its VM's folder.
		String path = item instanceof VirtualMachineItem ? item.getPath() : ((VmAttrib) item).getParentPath();
		// For example, spool folder "/spool" and path "vm1" give "/spool/vm1" (with the platform's
		// separator) for both the VM and its disks.
		return new File(spoolDir, path).getPath();
	}
}
