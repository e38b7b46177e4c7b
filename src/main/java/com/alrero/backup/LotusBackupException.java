/*
 * Lotus backup failure wrapping a message and its cause.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusExpt;

public final class LotusBackupException extends LotusExpt
{
	public LotusBackupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
