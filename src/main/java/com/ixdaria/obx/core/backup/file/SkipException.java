/*
 * A checked exception carrying only a message, with no cause.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * An index (a sub-index of a folder) is left out on purpose; looking it up gives none.
 */
public class SkipException extends Exception
{
	public SkipException(String message)
	{
		super(message);
	}
}
