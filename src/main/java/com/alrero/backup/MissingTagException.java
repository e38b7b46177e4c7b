/*
 * A checked exception that carries only a message naming the absent tag.
 */
package com.alrero.backup;

/**
 * A tag that a settings file must hold is not there.
 */
public class MissingTagException extends Exception
{
	public MissingTagException(String message)
	{
		super(message);
	}
}
