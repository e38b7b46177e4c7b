/*
 * Holds the state shared by S3 jobs that run as a Runnable: the manager and the service taken from
 * it when the job is built, the object key, the worker thread, and cancel and done flags.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.bfs.cloud.CloudException;

import org.jets3t.service.S3Service;

abstract class S3FileJob implements Runnable
{
	protected S3Manager manager;
	
	protected S3Service service;
	
	protected String key;

	protected Thread thread;
	
	protected boolean cancelled;
	protected boolean done;

	protected S3FileJob(S3Manager manager, String key)
	throws CloudException
	{
		// A null manager is rejected before getService is called on it. A null key is accepted.
		if (manager == null)
			throw new CloudException("[S3Manager.AbstractFileJob] S3Manager cannot be null!");
		
		this.manager = manager;
		this.service = manager.getService();
		this.key = key;
		
		thread = null;
		cancelled = false;
		done = false;
	}
	
	public final boolean isDone()
	{
		return done;
	}
	
}
