/*
 * Output stream built on Jersey's CommittingOutputStream: before the first byte is written, it
 * commits the request headers through the context's handler, and it then writes to the context's
 * underlying output stream.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.CommittingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A streaming output stream class.
 **/
final class StreamingOutputStream extends CommittingOutputStream
{
	/** The parent context. */
	private ClientContext context;
	
	/**
	 * The constructor.
	 * 
	 * @param context The parent context.
	 */
	StreamingOutputStream(ClientContext context)
	{
		this.context = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final OutputStream getOutputStream() throws IOException
	{
		// Called after commit, when the first write needs the target stream.
		return context.out.getOutputStream();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commit() throws IOException
	{
		// Runs once, before the first write, passing the connection's headers and the output
		// object to the handler.
		context.handler.commit(context.conn.getHeaders(), context.out);
	}
}
