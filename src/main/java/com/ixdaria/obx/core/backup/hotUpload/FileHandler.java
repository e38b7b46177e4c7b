package com.ixdaria.obx.core.backup.hotUpload;

import com.ixdaria.obc.core.profile.BackupFileLocal;

/** The side of a hot upload that makes the backup files of what it walks. */
public interface FileHandler
{
	/** The path the backup's log shows for a file made here. */
	String getDisplayPath(BackupFileLocal file);
}
