/*
 * Builds a FileBackup for a mail job. The set, settings, event, engine and temp folder pass
 * through, with the type "FILE" and the flag true; all filtering is done by FileBackup.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupEngine;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.MapiProfile;

/** The file handler of an Exchange mail (MAPI) job: a mail item is backed up when the set's filters keep it. */
final class MapiFileBackup extends FileBackup
{
	MapiFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, FileBackupEngine engine,
		MAPIExMessageBackupManager manager, MapiProfile mapiProfile, String tempDir)
	{
		super(info, bset, settings, event, "FILE", true, engine, tempDir);
	}
}
