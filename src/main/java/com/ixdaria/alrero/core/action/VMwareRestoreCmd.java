/*
 * Carries one VMware restore run's shared objects: VMwareActionBase steps read the restore context
 * through the package-private fields, while the run-direct manager is only reachable through its
 * getter.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectManager;

/**
 * A VMware restore run: its restore context, the client's settings, and the run-direct session
 * of the VM it restores.
 */
public class VMwareRestoreCmd
{
	/**
	 * Package-private so steps in this package can use its resource messages, options and notifier
	 * directly.
	 */
	final RestoreContext restoreContext;
	final AppSettings settings;
	/**
	 * Private, unlike the other two fields; callers get it only via getRunDirectManager.
	 */
	private final RunDirectManager runDirectManager;

	public VMwareRestoreCmd(RestoreContext restoreContext, AppSettings settings, RunDirectManager runDirectManager)
	{
		this.restoreContext = restoreContext;
		this.settings = settings;
		this.runDirectManager = runDirectManager;
	}

	public RunDirectManager getRunDirectManager()
	{
		return runDirectManager;
	}
}
