/*
 * Builds a file backup request task that keeps the local source path and file monitor for its
 * subclasses. It hands the superclass a Profile made from the setup's locale.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.adt.Profile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * The upload of one version of a file read from its local source path to the backup file's
 * destination.
 */
public class DefaultBackupRequestTask extends FileBackupRequestTask
{
	/**
	 * Protected so subclasses can read where the data comes from. This path is not passed to the
	 * superclass.
	 */
	protected final String localSrcPath;
	protected final FileMonitor fileMonitor;

	public DefaultBackupRequestTask(BackupRequestSetup setup, BackupFileLocal dpFile, String localSrcPath, BackupFileCloud bfCloud,
		MAPIExMessageBackupManager msgBackupMgr, FileMonitor fileMonitor, BackupSessionContext sessionContext)
	{
		// profileOf is static and runs inside super(...) before any field is set, so it can use
		// only the setup.
		super(setup, dpFile, bfCloud, msgBackupMgr, profileOf(setup), sessionContext);
		this.localSrcPath = localSrcPath;
		this.fileMonitor = fileMonitor;
	}

	/** The user's settings as the task reads them: the locale of the messages. */
	private static Profile profileOf(BackupRequestSetup setup)
	{
		Profile profile = new Profile();
		// The locale is stored as a BCP 47 tag; for example, Locale.US gives "en-US". A null
		// locale from the setup throws NullPointerException here.
		profile.set("language", setup.getLocale().toLanguageTag());
		return profile;
	}
}
