/*
 * Checked exception with a message only.
 */
package com.ixdaria.alrero.core.profile;

/** Thrown by BackupSet.validateEncryptionKey: the set has no encryption settings or key. */
public class EncryptionNotDefinedException extends Exception
{
	public EncryptionNotDefinedException(String message)
	{
		super(message);
	}
}
