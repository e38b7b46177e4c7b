/*
 * A checked exception that carries only a message about the setting at fault.
 */
package com.alrero.backup;

/**
 * A setting in a settings file that is missing or holds a value that cannot be used.
 */
public class InvalidSettingException extends Exception
{
	public InvalidSettingException(String message)
	{
		super(message);
	}
}
