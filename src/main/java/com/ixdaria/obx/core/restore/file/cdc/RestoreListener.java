/*
 * Stream listener that counts each whole file written as both read and restored in the job's
 * progress, with logging, and then logs the file's path and size.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.alrero.backupcmd.StreamListener;

/**
 * Hears of the files a restorer restores whole (files not kept in chunks) and counts them in the
 * job's progress.
 */
public class RestoreListener implements StreamListener
{
	private final RestoreFileSet fileSet;

	RestoreListener(RestoreFileSet fileSet)
	{
		this.fileSet = fileSet;
	}

	public void fileWritten(String path, long size)
	{
		fileSet.context.job.reportProgress(false, true, size, size);
		fileSet.logInfo("Restored '" + path + "' (" + size + ")");
	}
}
