/*
 * Captures an input stream, a path, a segment index and two flags so the client's
 * remoteStorage.getConcatenatedSegmentStream can run as a task. call() forwards to execute(),
 * which passes every field in constructor order and returns the resulting stream.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;

class ObsStorageClient$GetConcatenatedSegmentStream extends ObsTask
{
	/**
	 * The stream is held by reference, so it must still be open when the task runs, not only when
	 * the task is built.
	 */
	final InputStream in;
	final String path;
	final int segIndex;
	final boolean isRestore;
	final boolean isWindows;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$GetConcatenatedSegmentStream(ObsStorageClient client, String serviceId, InputStream in, String path, int segIndex, boolean isRestore, boolean isWindows, Map options)
	{
		super(serviceId);
		this.client = client;
		this.in = in;
		this.path = path;
		this.segIndex = segIndex;
		this.isRestore = isRestore;
		this.isWindows = isWindows;
		this.options = options;
	}

	public InputStream execute()
	throws RestClientException
	{
	    return client.remoteStorage.getConcatenatedSegmentStream(in, path, segIndex, isRestore, isWindows, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
