/*
 * Concrete, non-extendable vCenter host that only forwards its constructor arguments to
 * VMHostVCenter; the constructor is package-private.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;

public final class VMHostVCenterImpl extends VMHostVCenter
{
	VMHostVCenterImpl(String url,
					String logonName,
					String password,
					String customerID,
					String accountName,
					BackupSetEvent backupSetEvent,
					BackupSetContext backupSetContext)
	{
		super(url, logonName, password, customerID, accountName, backupSetEvent, 
				backupSetContext);
	}

}
