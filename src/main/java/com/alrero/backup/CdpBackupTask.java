/*
 * Performs continuous backup by replaying the changes recorded in a CdpQueue since a cutoff time
 * into a CloudBackupGenerator that runs on its own thread. generateRequests starts the generator
 * and turns each queued record into a copy, path, full-file or delta request. It does this while
 * holding both the queue and generator monitors, then notifies the generator and waits on the
 * queue for the next change. stop notifies the queue to end that wait. After the loop the RPC
 * handler is closed, the generator thread is joined and finished, and the backup is completed.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.alrero.backupcmd.UploadRequest;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.bset.file.CdpSupport;
import com.ixdaria.obc.core.bset.file.CloudBackupGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final public class CdpBackupTask extends BackupFileCmd implements CdpSupport
{
	private CdpQueue queue;

	private long cutoffTime;

	
	public CdpBackupTask(BackupSet backupSet, String message, String checksumDirName,
			BackupSetEvent be, String destinationLocation, BackupJobConfig jobConfig,
			AbstractDestination destination, long timeRange) throws IOException
	{

		super(backupSet, message, checksumDirName, be, destinationLocation, jobConfig, destination);

		// The same queue object serves as the monitor in stop and generateRequests and is handed
		// to the generator.
		queue = new CdpQueue((BackupSetType) backupSet, destination);
		this.cutoffTime = timeRange;
	}

	
	protected String getStatusTitle()
	{
		return IpcProcessLock.formatMessage(backupSet.getType(), backupSet.getName(), "BACKUP_CDP_RUNNING_STATUS");
	}

	

	
	/**
	 * Notifying after super.stop wakes generateRequests from queue.wait so its loop can test
	 * isCancelled again.
	 */
	public void stop()
	{
		super.stop();

		// wake up the loop waiting for the next change
		synchronized (queue)
		{
			queue.notify();
		}
	}


	@Override
	
	protected void createBackupEngine()
	{

		requestGenerator = new CloudBackupGenerator(eventManager, (BackupSetType) backupSet, profileUrl, fileQueue, projectContext, "", remoteFile.getCloudStorage(), tempFolder, remoteFile, 1,
				queue);
	}


	/**
	 * Returns without starting the generator thread when already cancelled or when no rpcHandler
	 * exists.
	 */
	protected void generateRequests(UploadRequest fc, ArrayList list) throws InterruptedException
	{
		// Exit if we are already getting cancelled.
		if (isCancelled())
		{
			return;
		}
		if (rpcHandler == null)
		{
			return;
		}

		Thread tRunRequestCmd = null;
		try
		{
			requestGenerator.setTaskHandler(fc);
			requestGenerator.setFileBackup(rpcHandler);
			tRunRequestCmd = new Thread(requestGenerator, new StringBuffer("RequestGenerator@").append(
					hashCode()).toString());
			tRunRequestCmd.start();
			// Polls every 100 ms until the generator thread has started (it may already have
			// finished) before feeding it changes.
			while (!tRunRequestCmd.isAlive() && tRunRequestCmd.getState() == Thread.State.NEW)
				Thread.sleep(100);

			ArrayList backupFileCmds = new ArrayList(0);
			CdpRecord request;
			String sSourcePath;
			byte action;

			// Records are read from cutoffTime onward; timeRange from the constructor is stored
			// there.
			Iterator<CdpRecord> iQueue = queue.iterateSince(cutoffTime, true);
			while (iQueue.hasNext() && !isCancelled())
			{
				request = iQueue.next();
				sSourcePath = request.getKey();

				synchronized (queue)
				{
					synchronized (requestGenerator)
					{

						action = request.getType();
						// Type 4 copies from the record's value path and keeps the key as checksum
						// path. Type 2 adds a path without shadow-copy mapping, type 1 queues a
						// full file and type 3 a delta. When shadowCopy is set, sources are read
						// through the shadow volume.
						if (action == 4)
						{
							String destPath = request.getValue();
							String tempPath = destPath;
							File tF = null;
							tF = shadowCopy != null ? new File(shadowCopy.VolumeToShadowPath(tempPath)) : new File(
									tempPath);

							BackupFileLocal bf = createBackupFile(tF, destPath);
							bf.setChecksumPath(sSourcePath);
							requestGenerator.addCopyFile(bf, backupFileCmds);
						}
						else if (action == 2)
						{
							File tF = new File(sSourcePath);
							BackupFileLocal bf = createBackupFile(tF, sSourcePath);
							requestGenerator.addPath(bf, backupFileCmds);
						}
						else if (action == 1)
						{
							File tF = shadowCopy != null ? new File(shadowCopy.VolumeToShadowPath(sSourcePath))
									: new File(sSourcePath);

							BackupFileLocal bf = createBackupFile(tF, sSourcePath);
							requestGenerator.addBackupFile(bf, backupFileCmds);
						}
						else if (action == 3)
						{
							File tF = shadowCopy != null ? new File(shadowCopy.VolumeToShadowPath(sSourcePath))
									: new File(sSourcePath);

							BackupFileLocal bf = createBackupFile(tF, sSourcePath);
							requestGenerator.addFileWithDelta(bf, backupFileCmds);
						}
						else
						{
							// continue leaves both monitors and skips the notify and queue.wait,
							// so an unknown record type never blocks the loop.
							continue;
						}
						// Called while holding the generator's monitor, as Object.notify requires.
						requestGenerator.notify();
					}

					// make each loop wait for the next change
					queue.wait();
				}
			}
		}

		finally
		{
			// Closed even when the loop is interrupted, but the join, finish and completion below
			// run only after a normal exit.
			rpcHandler.close();
		}
		tRunRequestCmd.join();
		requestGenerator.finish(backupStatus);
		completeBackup();
	}

	
	public void cleanup()
	{
		super.cleanup();
	}

	
	public void cleanupDestinations()
	{
		super.cleanupDestinations();
	}

}
