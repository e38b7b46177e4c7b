/*
 * An unchecked failure, with an optional cause, for a platform where VSS backup cannot run;
 * VSSNotInstalledException narrows it.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * The VSS-based backup cannot run on this platform (wrong OS, missing library, unsupported
 * version).
 */
public class InvalidPlatformException extends RuntimeException
{
	public InvalidPlatformException(String message)
	{
		super(message);
	}

	public InvalidPlatformException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
