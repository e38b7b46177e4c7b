/*
 * Deletes a backup set's folder on one destination in its own thread and reports the outcome
 * through ListenerRegistry. run() resolves the destination, opens a CloudManager for it, removes
 * the folder named after the set id if it exists, and closes the manager in finally. cancel() may
 * be called from another thread: it sets a volatile flag and interrupts the CloudSettings, and
 * run() then reports an abort instead of an error. Every run ends with exactly one finished or
 * aborted event.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.OperationInterruptedException;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

/**
 * Deletes the backup data of a set on one of its destinations (the set's folder there: its
 * files, index and logs) in its own thread. It reports to the registry's listeners: the folder it
 * deletes (status), each failure (error), then its end, or its abort after cancel().
 */
public class DeleteJob implements Runnable
{
	private final AppConfig appConfig;
	private final BackupSet backupSet;
	private final String destinationId;
	private final ListenerRegistry callbacks;
	private final ProxySettings proxySettings;
	/**
	 * Each job has its own instance, so cancel() interrupts only this job's cloud operations.
	 */
	private final CloudSettings settings = new CloudSettings();
	private volatile boolean cancelled = false;

	DeleteJob(AppConfig appConfig, BackupSet backupSet, String destinationId, ListenerRegistry callbacks, ProxySettings proxySettings)
	{
		this.appConfig = appConfig;
		this.backupSet = backupSet;
		this.destinationId = destinationId;
		this.callbacks = callbacks;
		this.proxySettings = proxySettings;
	}

	void start()
	{
		new Thread(this, "[DeleteJob] " + backupSet.getID() + "/" + destinationId).start();
	}

	/** Stops the deletion; the listeners are told by onAborted. */
	public void cancel()
	{
		cancelled = true;
		settings.interrupt();
	}

	public void run()
	{
		// With no destination settings, or no destination of that id, destination stays null, and
		// the id stands in as the name in messages.
		AbstractDestination destination = backupSet.getDestinationSettings() == null ? null : backupSet.getDestinationSettings().getDestination(destinationId);
		String destinationName = destination == null ? destinationId : destination.getName();
		CloudManager manager = null;
		try
		{
			if (destination == null)
			{
				throw new IllegalArgumentException("[DeleteJob.run] No destination '" + destinationId + "' in backup set '" + backupSet.getName() + "'");
			}
			// Only error-level log lines from the cloud layer are passed on, as error events;
			// lines of other levels are dropped.
			settings.addListener(new CloudSettings.LogListener()
			{
				public void onMessage(String level, String message)
				{
					if ("error".equals(level))
					{
						callbacks.fireError(DeleteJob.this, message);
					}
				}
			});
			EncryptionSettings encryption = backupSet.getEncryptionSettings();
			manager = appConfig.createCloudManager(backupSet, destination.createAccessInfo(encryption == null ? null : encryption.getKey(), proxySettings), destination, settings, true);
			String folder = backupSet.getID();
			// A folder that does not exist is not an error: the job goes straight to its finished
			// message.
			if (!cancelled && manager.exists(folder))
			{
				callbacks.fireStatus(this, UiMessages.messages.getMessage("DELETING") + " ... " + destinationName + ": " + folder);
				manager.deleteTree(folder, false);
			}
			// A cancel that came during or after deleteTree is turned into the abort path through
			// the catch block below.
			if (cancelled)
			{
				throw new OperationInterruptedException("[DeleteJob.run] Cancelled");
			}
			callbacks.fireFinished(this, UiMessages.messages.getMessage("DELETE_DEST_BACKUP_FILES_COMPLETED", destinationName));
		}
		catch (Throwable t)
		{
			// Any failure after cancel() is reported as an abort, even one that the cancel did not
			// cause.
			if (cancelled)
			{
				callbacks.fireAborted(this, UiMessages.messages.getMessage("DELETION_CANCELLED_MSG", destinationName));
				return;
			}
			callbacks.fireError(this, t.getMessage() != null ? t.getMessage() : t.toString());
			// On failure the error comes first, then a finished event with a null message.
			callbacks.fireFinished(this, null);
		}
		finally
		{
			// manager stays null when the job failed before it was created, so close is skipped.
			if (manager != null)
			{
				manager.close();
			}
		}
	}
}
