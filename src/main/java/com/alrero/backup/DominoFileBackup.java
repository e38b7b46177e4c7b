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
	public DominoFileBackup(ProjectInfo paramProjectInfo, BackupSet paramBackupSet, FileBackupSettings paramConfig, BackupSetEvent paramBackupSetEvent, String paramString1, boolean paramBoolean, FileBackupCallback paramListener, String paramString2)
	{
		super(paramProjectInfo, paramBackupSet, paramConfig, paramBackupSetEvent, paramString1, true, paramListener, paramString2);
	}

	public final void updatePermission(BackupFileLocal paramBackupFileLocal, BackupFile paramBackupFile)
	{
		String str = this.backupType;
		BackupFile localBackupFile1 = paramBackupFile;
		BackupFileLocal localBackupFileLocal = paramBackupFileLocal;
		// Files of type "DATABASE" keep their local tag. Other types are rewritten only when the
		// backed-up file carries a non-empty tag.
		if (!"DATABASE".equals(str))
		{
			Object localObject = paramBackupFile;
			String str1;
			if ((str1 = paramBackupFile.getFilePermission()) != null)
				if (!"".equals(str1))
				{
					localBackupFileLocal = (BackupFileLocal)paramBackupFileLocal;
					String str2;
					// Rebuilds the local tag from its own fields, taking only the template name
					// from the backed-up file's tag. The two positions after the replica id are
					// set to null.
					String str3 = FilePermissionTag.build(FilePermissionTag.getVersion(str2 = paramBackupFileLocal.getFilePermission()), FilePermissionTag.getDbName(str2), FilePermissionTag.getServerName(str2), FilePermissionTag.getDbTitle(str2), FilePermissionTag.getTemplateName(str1), FilePermissionTag.getReplicaId(str2), null, null, FilePermissionTag.getDbId(str2), FilePermissionTag.getDbiId(str2), FilePermissionTag.getPermissionMode(str2), FilePermissionTag.getOwner(str2), FilePermissionTag.getGroup(str2));
					localObject = str3;
					paramBackupFileLocal = (BackupFileLocal)paramBackupFileLocal;
					paramBackupFileLocal.setFilePermission((String)localObject);
					LotusUtils.log(new StringBuffer("[LotusUtils.Backup.modifyRootTag] ").append((String)localObject).toString());
				}
		}
	}

	public final void setType(String paramString)
	{
		this.backupType = paramString;
	}

	public final boolean isSkipped(String paramString)
	{
		// No path is ever skipped.
		return false;
	}
}
