/*
 * Narrows UploadOptions to one job: both constructors keep deleteExtraFiles true, and
 * getDestinationPath moves the target into the job's sub-folder, with a further "db" folder when
 * dbTarget is set.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * An upload target of an index for one backup job: the job's folder on the destination (the
 * index files, or with dbTarget the backup-info database).
 */
public class UploadHook extends UploadOptions
{
	public final boolean dbTarget;
	private final String jobId;

	public UploadHook(String jobId, boolean dbTarget, BackupSet backupSet)
	{
		super(backupSet, false, true);
		this.jobId = jobId;
		this.dbTarget = dbTarget;
	}

	public UploadHook(String jobId, boolean dbTarget, boolean mirrorUpload)
	{
		super(null, mirrorUpload, true);
		this.jobId = jobId;
		this.dbTarget = dbTarget;
	}

	/** The folder of the job below the index folder: the key of its metadata. */
	public String getSubFolder()
	{
		return jobId;
	}

	@Override
	public String getDestinationPath(RemoteBDB$Cloud cloud, CloudManager cloudManager)
	{
		String path = cloud.getSubIndexFolder(cloudManager, jobId);
		// Example: if getSubIndexFolder gives "idx/J1" and the separator is "/", a dbTarget hook
		// uploads to "idx/J1/db" and any other hook to "idx/J1".
		return dbTarget ? path + cloudManager.getSeparator() + "db" : path;
	}
}
