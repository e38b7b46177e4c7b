/*
 * File backup pass for Domino sets that skips no path and, for backup types other than DATABASE,
 * rewrites each local file's permission tag using the backed-up file's template name.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FilePermissionTag;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class DominoFileBackup extends FileBackup
{
	public DominoFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String backupType, boolean enabled, FileBackupCallback callback, String tempDir)
	{
		super(info, bset, settings, event, backupType, true, callback, tempDir);
	}

	public final void updatePermission(BackupFileLocal file, BackupFile backupFile)
	{
		// Nothing happens for the DATABASE type or when the backup tag is null or empty. Otherwise
		// every field is copied from the local tag except the template name, which comes from the
		// backup tag, and the two slots that setDatabaseFileTag fills with the note-file flag and
		// description, which are cleared to null.
		if (!"DATABASE".equals(this.backupType))
		{
			String backupTag;
			if ((backupTag = backupFile.getFilePermission()) != null)
				if (!"".equals(backupTag))
				{
					String localTag;
					String newTag = FilePermissionTag.build(FilePermissionTag.getVersion(localTag = file.getFilePermission()), FilePermissionTag.getDbName(localTag), FilePermissionTag.getServerName(localTag), FilePermissionTag.getDbTitle(localTag), FilePermissionTag.getTemplateName(backupTag), FilePermissionTag.getReplicaId(localTag), null, null, FilePermissionTag.getDbId(localTag), FilePermissionTag.getDbiId(localTag), FilePermissionTag.getPermissionMode(localTag), FilePermissionTag.getOwner(localTag), FilePermissionTag.getGroup(localTag));
					file.setFilePermission(newTag);
					LotusUtils.log(new StringBuffer("[LotusUtils.Backup.modifyRootTag] ").append(newTag).toString());
				}
		}
	}

	public final void setType(String backupType)
	{
		// Changes which branch updatePermission takes for the files that follow.
		this.backupType = backupType;
	}

	public final boolean isSkipped(String path)
	{
		return false;
	}
}
