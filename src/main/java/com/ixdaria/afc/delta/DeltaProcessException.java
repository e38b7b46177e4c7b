/*
 * Extends IOException, so it passes through any method that declares IOException, and a catch of
 * IOException placed first would take it.
 */
package com.ixdaria.afc.delta;

import java.io.IOException;

/**
 * A delta cannot be built or applied: bad input, a corrupt delta file, or an internal failure.
 */
public class DeltaProcessException extends IOException
{
	public DeltaProcessException(String msg)
	{
		super(msg);
	}

	public DeltaProcessException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
