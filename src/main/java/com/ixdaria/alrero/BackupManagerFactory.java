/*
 * Static lookup for a set's application-level backup manager; callers must handle a null result
 * for set types it does not serve.
 */
package com.ixdaria.alrero;

import com.alrero.backupcmd.LotusDominoBackupSet;
import com.alrero.backupcmd.LotusNotesBackupSet;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.obx.core.backup.file.BackupManager;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * Opens the backup manager of a set's application on this computer, as the set's handler does
 * for its backup: Lotus Notes and Domino give the set's Lotus backup (on the installation's Notes
 * API); a Microsoft 365 set gives its Microsoft 365 backup manager (on the set's account). Other
 * types have none here (null). A failure to open it is a RuntimeException with the handler's
 * message.
 */
public final class BackupManagerFactory
{
	private BackupManagerFactory()
	{
	}

	public static BackupManager getBackupManager(BackupSet backupSet)
	{
		// The Microsoft 365 test comes first, so such a set never reaches createHandler below; its
		// manager is built on the access info of the set's Exchange Online destination.
		if (BackupSetUtil.isOffice365Set(backupSet))
		{
			try
			{
				return new Office365BackupManager(backupSet.getAccessInfo(backupSet.getOffice365ExchangeOnlineDestination()));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		// Only a BackupSetType can create a handler; any other set yields null.
		if (!(backupSet instanceof BackupSetType))
		{
			return null;
		}
		Callback handler;
		try
		{
			handler = ((BackupSetType) backupSet).createHandler();
		}
		catch (Exception e)
		{
			// Checked failures from createHandler are rethrown unchecked with the same message, so
			// callers need not declare them.
			throw new RuntimeException(e.getMessage(), e);
		}
		if (handler instanceof LotusNotesBackupSet)
		{
			return ((LotusNotesBackupSet) handler).getHandler();
		}
		if (handler instanceof LotusDominoBackupSet)
		{
			return ((LotusDominoBackupSet) handler).getHandler();
		}
		return null;
	}
}
