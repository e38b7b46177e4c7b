/*
 * Wraps a OneDrive input stream so that close() does nothing. Only closeStream() closes the
 * wrapped stream, rethrowing its IOException unchecked through SneakyThrows.
 */
package com.ixdaria.afc.cloud.onedrive;

import lombok.SneakyThrows;

import java.io.FilterInputStream;
import java.io.InputStream;

final class OneDriveInputStream extends FilterInputStream
{
	public OneDriveInputStream(OneDriveCloudManager manager, InputStream in)
	{
		super(in);
	}
	
	// closing is deferred to closeStream()
	@Override
	public final void close()
	{
		
	}
	
	@SneakyThrows
	public final void closeStream()
	{
		super.close();
	}
}
