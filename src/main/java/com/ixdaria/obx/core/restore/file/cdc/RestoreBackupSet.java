/*
 * Holds, unchanged after construction, where a CDC restore reads and stages its data: the cloud
 * file access, the temporary folder, and the root of the local index copy.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.cloud.BackupFileCloud;

import java.io.File;

/**
 * The backup set a CDC restore reads from: the destination that keeps its files, the folder for
 * the job's temporary files, and the root of the local index copy ("" for none).
 */
public class RestoreBackupSet
{
	/**
	 * SourceFactory opens chunks and looks up backup files through an access of this type.
	 */
	private final BackupFileCloud fileAccess;
	private final File tempDir;
	private final String tempRoot;

	public RestoreBackupSet(BackupFileCloud fileAccess, File tempDir, String tempRoot)
	{
		this.fileAccess = fileAccess;
		this.tempDir = tempDir;
		this.tempRoot = tempRoot;
	}

	public BackupFileCloud getFileAccess()
	{
		return fileAccess;
	}

	public File getTempDir()
	{
		return tempDir;
	}

	public String getTempRoot()
	{
		return tempRoot;
	}
}
