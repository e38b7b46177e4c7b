package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.bset.file.CdpSupport;
import com.ixdaria.obc.core.bset.file.CloudBackupGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.StatusUpdater;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class which handles the backup of the real time CDP backup of the cloud cdp
 * backup set.
 */
public final class CdpBackupTask extends CloudDestinationBackup implements CdpSupport
{
	private CdpQueue queue;

	/**
	 * Time since which the queued CDP records are backed up.
	 */
	private long sinceTime;

	public CdpBackupTask(BackupSetType bset, String dest, String jobName, BackupSetEvent backupEvent,
			String workingDir, CloudBackupSetCommand command, AbstractDestination cloudSettings,
			long sinceTime) throws IOException
	{
		super(bset, dest, jobName, backupEvent, workingDir, command, cloudSettings);

		// Each task owns one queue for its own backup set and destination.
		this.queue = new CdpQueue(bset, cloudSettings);

		this.sinceTime = sinceTime;
	}

	protected final String getRunningStatus()
	{
		return StatusUpdater.getStatusText(this.backupSet.getType(), this.backupSet.getName(),
				"BACKUP_CDP_RUNNING_STATUS");
	}

	public final void fireInterrupted()
	{
		super.fireInterrupted();
		// interrupt the current backup shortly
		synchronized (this.queue)
		{
			this.queue.notify();
		} // synchronized (this.queue)
	}

	protected final void createRequestGenerator()
	{
		this.requestGenerator = new CloudBackupGenerator(this.backupEvent, this.backupSet,
				this.jobName, this.fileQueue, this.core, "", this.cloudSettings, this.workingDir,
				this.remoteFileListing, 1, this.queue);
	}

	protected final void runUpload(UploadRequest uploadRequest, ArrayList reportFiles)
			throws InterruptedException
	{
		if (isRunning())
		{
			return;
		}
		if (this.fileBackup == null)
		{
			return ;
		}

		Thread requestGeneratorThread = null;
		
		try
		{
	
			// we use another thread to generate and put request info to upload thread  
			this.requestGenerator.setTaskHandler(uploadRequest);
			this.requestGenerator.setFileBackup(this.fileBackup);
			requestGeneratorThread = new Thread(this.requestGenerator, new StringBuffer(
					"RequestGenerator@").append(hashCode()).toString());
			requestGeneratorThread.start();
			
			// Polls every 100 ms until the generator thread has started (it may already have
			// finished), before any record is handed over.
			while (!requestGeneratorThread.isAlive()
					&& requestGeneratorThread.getState() == Thread.State.NEW)
			{
				Thread.sleep(100);
			}
	
			ArrayList reportFiles_local = new ArrayList(0);
	
			Iterator iterator = this.queue.iterateSince(this.sinceTime, true);
	
			while (iterator.hasNext() && !isRunning())
			{
				CdpRecord command = (CdpRecord) iterator.next();
	
				String key = command.getKey();
	
				// Locks are taken queue first, then generator. queue.wait() below gives up the
				// queue lock while waiting.
				synchronized (this.queue)
				{
					synchronized (this.requestGenerator)
					{
						byte type = command.getType();
	
						if (type == 4)
						{
							// The file is read from the new path, while the old path serves as the
							// checksum path.
							String path = command.getValue();
							File f = null;
							if (this.shadowCopy != null)
							{
								f = new File(this.shadowCopy.VolumeToShadowPath(path));
								}
							else
							{
								f = new File(path);
								}
							BackupFileLocal file = convertFileToBackupFile(f, path);
							// use the original path as the checksum path
							file.setChecksumPath(key);
	
							this.requestGenerator.addCopyFile(file, reportFiles_local);
						}
						else if (type == 2)
						{
							// A removed file is gone, so the plain path is used without a shadow
							// copy.
							File f = new File(key);
							BackupFileLocal file = convertFileToBackupFile(f, key);
	
							this.requestGenerator.addPath(file, reportFiles_local);
						}
						else if (type == 1)
						{
							File f = null;
	
							// When a shadow copy exists, the file is read from its snapshot rather
							// than the live volume.
							if (this.shadowCopy != null)
							{
								f = new File(this.shadowCopy.VolumeToShadowPath(key));
								}
							else
							{
								f = new File(key);
								}
	
							BackupFileLocal file = convertFileToBackupFile(f, key);
							this.requestGenerator.addBackupFile(file, reportFiles_local);
						}
						else if (type == 3)
						{
							File f = null;
	
							if (this.shadowCopy != null)
							{
								f = new File(this.shadowCopy.VolumeToShadowPath(key));
								}
							else
							{
								f = new File(key);
								}
	
							BackupFileLocal file = convertFileToBackupFile(f, key);
							this.requestGenerator.addFileWithDelta(file, reportFiles_local);
						}
						else
						{
							// unknown record types are skipped
							continue;
						}
						
						this.requestGenerator.notify();
					} // synchronized (this.requestGenerator)
					// wait the requestGeneratorThread to process this item.
					this.queue.wait();
				} // synchronized (this.queue)
			} // while (iterator.hasNext())
		}
		finally
		{
			// Runs even when the wait is interrupted: closing the change file lets the generator end once its queue is done.
			this.fileBackup.close();
		} 
		requestGeneratorThread.join();
		this.requestGenerator.setDebugProperty(this.debugProperty);
		this.requestGenerator.finish(createResult());

		afterUpload();
	}

	public final void executeBackup()
	{
		super.executeBackup();
	}

	public final void prepareBackup()
	{
		super.prepareBackup();
	}
}
