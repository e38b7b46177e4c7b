package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.EventListenerBase;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.event.MessageEvent;

/**
 * An event handler that reports VMware independent disks skipped during
 * backup.
 */
final class DiskSkippedListener extends EventListenerBase
{
	private final VMwareBackupManager	owner;

	DiskSkippedListener(VMwareBackupManager owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * the message handler part of the listener. Just print the message out.
	 */
	public synchronized final void onEvent(MessageEvent event)
	{
		// The event's string form is the path of the skipped disk and is inserted into the
		// message.
		String sourcePath = event.toString();
		String strMsg = VMwareBackupManager.getResources().getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
			VMwareBackupManager.getVmwareResources().getMessage("VMWARE_INDEP_DISK_SKIPPED", sourcePath));
		// The info event and the empty log entry below both go through the owning manager's
		// events.
		VMwareBackupManager.getInfoEvent(owner).fireInfoEvent(strMsg);
		LogEvent logEvent = new LogEvent();
		logEvent.text = "";
		VMwareBackupManager.getBackupEvent(owner).fireLogBackupEvent(logEvent);
	}
}
