/*
 * Extends IOException, so a catch of IOException also takes it unless the catch for this type
 * comes first.
 */
package com.ixdaria.afc.delta;

import java.io.IOException;

/**
 * An I/O failure after which the task may go on with the next file.
 */
public class NonFatalIOException extends IOException
{
	public NonFatalIOException(String msg)
	{
		super(msg);
	}
}
