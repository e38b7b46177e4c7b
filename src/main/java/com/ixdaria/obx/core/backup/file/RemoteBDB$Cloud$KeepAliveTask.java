/*
 * A periodic task that pings the cloud's index database at each interval. It skips the run when no
 * database is open, and logs ping failures instead of ending the task.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.util.PeriodicTask;

/**
 * Keeps the database connection of a read-only index in use while a long job reads it.
 */
class RemoteBDB$Cloud$KeepAliveTask extends PeriodicTask
{
	private final RemoteBDB$Cloud cloud;

	RemoteBDB$Cloud$KeepAliveTask(RemoteBDB$Cloud cloud, long interval)
	{
		super(interval);
		this.cloud = cloud;
	}

	@Override
	protected void doAction()
	{
		// The handle is fetched on every run, so a database opened or closed between runs is
		// picked up.
		com.ixdaria.alrero.IndexDatabase db = cloud.getDbHandler();
		if (db == null)
		{
			return;
		}
		try
		{
			db.ping();
		}
		catch (com.ixdaria.afc.bfs.cloud.IndexDbException e)
		{
			cloud.event.fireLogHideInfoEvent("[RemoteBDB.KeepAlive] " + e.getMessage());
		}
	}
}
