package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

/**
 * For destinations that use a spool area to relay backup data before uploading it.
 */
public abstract class SpoolAreaBackupTask extends CloudDestinationBackup implements com.ixdaria.afc.util.Task
{
	protected File spoolArea;

	/** Empties the spool area before the run (a task with its own spool rule overrides it). */
	protected void clearSpoolArea()
	{
		com.ixdaria.afc.util.FileUtil.deleteDir(spoolArea);
	}

	public SpoolAreaBackupTask(com.ixdaria.obc.core.profile.BackupSetType backupSet, String jobId, String jobType,
			BackupSetEvent backupEvent, String runId, CloudBackupSetCommand baseCmd,
			AbstractDestination destination) throws IOException
	{
		super(backupSet, jobId, jobType, backupEvent, runId, baseCmd, destination);
		// set temporary spool area directory to the folder
		//		<working directory>/<backup set id>/SpoolArea/
		String workingPath = null;
		// If the canonical path cannot be resolved for any reason, the configured working
		// directory string is used as is.
		try
		{
			workingPath = new File(backupSet.getWorkingDir()).getCanonicalPath();
		}
		catch (Exception e)
		{
			workingPath = backupSet.getWorkingDir();
		}
		File spoolContainer = new File(workingPath, backupSet.getId());
		this.spoolArea = new File(spoolContainer, "SpoolArea");
		// the host helper the tool's privileges are switched through (its stand-in where the platform has none)
		if (privileges == null) privileges = new com.ixdaria.afc.util.RegistryReader();
	}

	/** The stage's own work: it fills the spool area (ShadowProtect's image run). */
	protected void performBackup()
	{
	}

	/** Takes a staged host folder into this run's sources (the staged copy stands for the host path). */
	protected final void registerPath(com.ixdaria.obc.core.profile.BackupSetType set, String hostPath, String stagedPath)
	{
		if (!set.getSelectedSources().contains(stagedPath)) set.getSelectedSources().add(stagedPath);
	}

	/** The spool area (getProfileValue). */
	public final File getSpoolArea()
	{
		return spoolArea;
	}

	public final File getProfileValue()
	{
		return spoolArea;
	}

	protected final void startShadowCopy()
	{
		// Holding the shared job lock makes the start check and the clearing one step. Only the
		// task that wins tryRunStartShadowCopy clears the spool area, and not after a stop.
		synchronized (job)
		{
			if (job.tryRunStartShadowCopy(destination.getId()))
			{
				if (!isStopped())
				{
					clearSpoolArea();
				}
			}
		}
	}

	protected final boolean needsFinalize()
	{
		return false;
	}

	protected final boolean isUploadEnabled()
	{
		synchronized (this.job)
		{
			// The enabled test and tryStart run under one job lock, so tasks sharing the job see
			// them together.
			if (!CloudBackupSetCommand.isEnabled(this.job)) return false;
			return this.job.tryStart();
		}
	}

	protected final void cleanTempFiles()
	{
		return;
	}

	protected final void fetchRemoteFileList()
	{
		// This step only prepares the spool area; it fetches no remote list here.
		if (isShadowEnabled())
		{
			startShadowCopy();
		}
	}

	protected final void uploadBackupFiles()
	{
		performBackup();
	}

	protected final void releaseResources()
	{
		return;
	}

	protected final void stopStatusTasks()
	{
		return;
	}

	protected final void logJobResult()
	{
		return;
	}

	protected final void sendFinishPipe()
	{
		return;
	}

	protected final void clearDestinationState()
	{
		return;
	}

	public final void executeBackup()
	{
		super.executeBackup();
	}

	public void fireInterrupted()
	{
		super.fireInterrupted();
	}

	public final void prepareBackup()
	{
		super.prepareBackup();
	}
}
