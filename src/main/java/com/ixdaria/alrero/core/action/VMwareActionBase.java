/*
 * Template for one VMware restore step: run calls the four abstract hooks in a fixed order
 * (prepare, options, host lookup, migrate), and subclasses report progress or errors back through
 * updateState and reportError. Both write to the failed flag, which run reads after migrate to
 * decide whether to report the final state and what to return. All reporting goes through the
 * VMwareRestoreCmd's restore context (its resource messages, options status and notifier).
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VirtualMachine;
import com.ixdaria.obc.core.rset.file.RestoreNotifier;
import com.ixdaria.obc.core.rset.file.VMwareRestoreLocation;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A step of a VMware restore run on the VM at the restore location's folder: run prepares, lets
 * the step set its options, finds the host and hands the VM to migrate. The step reports its
 * state and errors through the run's notifier.
 */
public abstract class VMwareActionBase
{
	/** The states updateState reports: prepared, migrating, done. */
	private static final String[] STATES = { "VM_PREPARED", "VM_MIGRATING", "VM_MIGRATED" };

	/**
	 * The run this step belongs to; updateState and reportError reach its restore context through
	 * this reference.
	 */
	protected final VMwareRestoreCmd action;
	/**
	 * Starts false; updateState with error set and reportError only ever set it to true, so it
	 * stays true for the rest of this object's life.
	 */
	private boolean failed = false;

	protected VMwareActionBase(VMwareRestoreCmd action)
	{
		this.action = action;
	}

	/**
	 * Called first by run, before any state is reported.
	 */
	protected abstract void prepareMigration();

	/**
	 * Receives a fresh, empty map on every run, which the subclass may fill.
	 */
	protected abstract void applyOptions(Map<String, Object> map);

	/**
	 * Called only after applyOptions, so the host lookup can depend on options the step has set.
	 */
	protected abstract VMHost getVMHost(VMwareRestoreLocation restoreLocation);

	protected abstract void migrate(VirtualMachine vm, RestoreJobListUtil joblistUtil, VMwareRestoreLocation restoreLocation, boolean fInstantAction, boolean fForVC);

	/** Runs the step on the VM whose folder is the location's path; true when it reported no error. */
	public boolean run(VMwareRestoreLocation restoreLocation, RestoreJobListUtil joblistUtil, boolean fInstantAction, boolean fForVC)
	{
		// Order matters: the prepared state is reported only after preparation completes.
		prepareMigration();
		// Index 0 of STATES, recorded as the status without a progress notice and without marking
		// failure.
		updateState(0, false, false);
		applyOptions(new HashMap<String, Object>());
		// The VM is identified by its host and the folder at the location's path.
		VirtualMachine vm = new VirtualMachine(getVMHost(restoreLocation), new File(restoreLocation.getPath()));
		migrate(vm, joblistUtil, restoreLocation, fInstantAction, fForVC);
		if (!failed)
		{
			// Index 2 of STATES, the done state, is reported with a progress notice only when
			// neither migrate nor any earlier step flagged an error.
			updateState(2, false, true);
		}
		return !failed;
	}

	/** Records the step's state as the run's status; shown as progress when showProgress, an error state marks the step failed. */
	protected void updateState(int state, boolean error, boolean showProgress)
	{
		// OR-assignment, so a later call with error false never clears a failure recorded earlier.
		failed |= error;
		// state indexes STATES, so only 0 to 2 are valid; any other value throws
		// ArrayIndexOutOfBoundsException before anything is recorded.
		String status = action.restoreContext.res.getMessage(STATES[state]);
		action.restoreContext.options.setStatus(status);
		if (showProgress)
		{
			action.restoreContext.notifier.progress(status, "", -1);
		}
	}

	/** Reports an error of the step (its message and the cause's text) and marks it failed. */
	protected void reportError(String message, String detail)
	{
		failed = true;
		RestoreNotifier notifier = action.restoreContext.notifier;
		// A null or empty detail gives the message alone; otherwise, for example, "Copy failed"
		// with "disk busy" becomes "Copy failed (disk busy)".
		notifier.error(detail == null || "".equals(detail) ? message : message + " (" + detail + ")");
	}
}
