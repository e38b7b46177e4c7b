/*
 * An unchecked platform failure for a missing Volume Shadow Copy service or writer.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * The Volume Shadow Copy service or the application's VSS writer is not installed.
 */
public class VSSNotInstalledException extends InvalidPlatformException
{
	public VSSNotInstalledException(String message)
	{
		super(message);
	}
}
