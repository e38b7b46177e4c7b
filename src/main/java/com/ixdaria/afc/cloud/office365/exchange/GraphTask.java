/*
 * Gives every Graph task one entry point, call(), which GraphTaskRunner invokes and may repeat; a
 * subclass that overrides neither method fails with an UnsupportedOperationException naming its
 * class.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import java.util.concurrent.Callable;

/**
 * One Graph call, run through the service's GraphTaskRunner (GraphService.cache). A task overrides
 * call() or execute(); call() runs execute().
 */
abstract class GraphTask implements Callable<Object>
{
	@Override
	public Object call() throws Exception
	{
		return execute();
	}

	public Object execute() throws Exception
	{
		throw new UnsupportedOperationException("[" + getClass().getName() + "] no call");
	}
}
