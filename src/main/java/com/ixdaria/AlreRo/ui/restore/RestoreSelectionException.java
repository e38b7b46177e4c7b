/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.ixdaria.AlreRo.ui.restore;

/**
 * A node of the restore tree that cannot be chosen for the restore being set up.
 */
public class RestoreSelectionException extends Exception
{
	public RestoreSelectionException(String message)
	{
		super(message);
	}
}
