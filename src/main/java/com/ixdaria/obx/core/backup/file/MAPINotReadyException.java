/*
 * A plain IOException subtype, so code catching IOException also catches it.
 */
package com.ixdaria.obx.core.backup.file;

import java.io.IOException;

/** A mail item is to be saved through MAPI before its manager is there. */
public class MAPINotReadyException extends IOException
{
	public MAPINotReadyException(String message)
	{
		super(message);
	}
}
