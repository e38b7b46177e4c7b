package com.alrero.backupcmd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose close() does nothing, so it can be passed to code that closes it. Only
 * closeUnderlying releases the wrapped stream.
 */
public final class ControlledCloseStream extends FilterInputStream
{
	/**
	 * Constructs a <code>FilterInputStream</code>
	 * by saving a reference to the input stream
	 * <code>in</code>; it then sets
	 * its field <code>in</code> to the argument
	 * <code>in</code>.
	 *
	 * @param in the underlying input stream, or <code>null</code> if this
	 *           instance is to be created without an underlying stream.
	 */
	public ControlledCloseStream(InputStream in) 
	{
		super(in);
	}
	
	@Override
	public final void close() {}
	
	public final void closeUnderlying() throws IOException
	{
		super.close();
	}


}
