/*
 * Holds cipher name constants; the class cannot be instantiated.
 */
package com.ixdaria.alrero;

/**
 * Names of the ciphers the client's key conversion uses.
 */
public final class CryptoConstants
{
	/** Cipher of the backup data and index keys. */
	public static final String ENCRYPTION_ALGORITHM = "AES";

	private CryptoConstants()
	{
	}
}
