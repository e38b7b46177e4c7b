/*
 * Both overloads end in the synchronized form, so calls on one instance never overlap, and the
 * call's result is handed back as the caller's type.
 */
package com.ixdaria.afc.cloud.cache;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.concurrent.Callable;

/**
 * Runs the calls of a cloud client as tasks, one at a time, and after a call that succeeded the
 * request task that waits on it (when one is given). A failure of the call other than a
 * RestClientException or a runtime exception comes back as a RestClientException that names the
 * call and carries the failure as its cause.
 */
public class CacheRunner
{
	public <T> T run(String name, Callable<?> task) throws RestClientException
	{
		return run(name, task, null);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T run(String name, Callable<?> task, Callable<?> requestTask) throws RestClientException
	{
		try
		{
			// The cast is unchecked: a wrong type shows up as ClassCastException where the caller
			// assigns the result.
			T result = (T) task.call();
			if (requestTask != null)
			{
				// Its result is discarded; if it fails, the call's result is lost and the failure
				// is thrown as below.
				requestTask.call();
			}
			return result;
		}
		catch (RestClientException | RuntimeException e)
		{
			// Rethrown unchanged so it is not wrapped twice; Errors are not caught at all.
			throw e;
		}
		catch (Exception e)
		{
			throw new RestClientException("[CacheRunner.run] " + name + ": " + e.getMessage(), e);
		}
	}
}
