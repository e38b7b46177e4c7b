/*
 * Creates a DeleteJob and starts its thread before returning it, so the caller gets a running job
 * that it can cancel.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

/**
 * Starts the deletion of a set's backup data on one destination.
 */
public final class DeleteJobFactory
{
	private DeleteJobFactory()
	{
	}

	/**
	 * The job runs at once in its own thread. The server settings are those of the profile; each
	 * destination, a backup server's too, is reached by its own settings through the proxy.
	 */
	public static DeleteJob create(AppConfig appConfig, BackupSet backupSet, String destinationId, ListenerRegistry callbacks, ServerSettings endpoint, ProxySettings proxySettings)
	{
		// Listeners must already be on callbacks, since the job can report before create returns.
		DeleteJob job = new DeleteJob(appConfig, backupSet, destinationId, callbacks, proxySettings);
		job.start();
		return job;
	}
}
