/*
 * An IOException, so callers that already handle I/O failures also catch failed logons.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/**
 * A command could not be started as the given Windows user: the logon failed.
 */
public class LogonFailedException extends IOException
{
	public LogonFailedException(String message)
	{
		super(message);
	}
}
