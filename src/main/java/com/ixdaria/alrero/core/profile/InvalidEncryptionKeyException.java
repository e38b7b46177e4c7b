/*
 * Checked exception with a message only.
 */
package com.ixdaria.alrero.core.profile;

/** Thrown by BackupSet.validateEncryptionKey: the key does not match the set's encoded key. */
public class InvalidEncryptionKeyException extends Exception
{
	public InvalidEncryptionKeyException(String message)
	{
		super(message);
	}
}
