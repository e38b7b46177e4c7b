/*
 * A Callable base for backup-server client calls that keeps, unchangeably, the id of the service
 * each call is made for.
 */
package com.ixdaria.afc.cloud.obs;

import java.util.concurrent.Callable;

/**
 * One call of the backup server client, as a task that a cache runner runs; it knows the service
 * (the login at a server) it belongs to.
 */
abstract class ObsTask implements Callable<Object>
{
	private final String serviceId;

	ObsTask(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public String getServiceId()
	{
		return serviceId;
	}
}
