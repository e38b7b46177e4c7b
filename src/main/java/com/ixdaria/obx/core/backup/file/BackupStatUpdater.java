/*
 * Takes the progress of uploads: read sizes per file, a completion mark, a file counted in or out,
 * and upload totals by kind.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * The backup's progress counters as the upload's stat updater (CloudBackupStatUpdater) feeds them:
 * the bytes read since its last tick, and the file marked completed when it stops. The engine's
 * ProgressReporter is the one that counts them.
 */
public interface BackupStatUpdater
{
	/**
	 * Receives both the raw bytes read and the total bytes read for the file.
	 */
	void addReadSize(BackupFileLocal file, long rawReadSize, long totalReadSize);

	void markCompleted(BackupFileLocal file);

	/** isUpload true counts the file (with its size); false takes it back out, as counted with the size it has. */
	void updateFileStat(BackupFileLocal file, boolean isUpload);

	/** Adds bytes to the upload total of a kind (new, updated, ...). */
	void addUploadSize(com.ixdaria.obc.core.profile.UploadType type, long size);
}
