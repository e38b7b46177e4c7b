/*
 * An IOException subtype, so it can be thrown wherever I/O errors are declared; the caller
 * supplies the whole message.
 */
package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * The change-tracking log was written for another backup job than the one asking.
 */
public class CBTException$BackupJobMismatchExpt extends IOException
{
	public CBTException$BackupJobMismatchExpt(String msg)
	{
		super(msg);
	}
}
