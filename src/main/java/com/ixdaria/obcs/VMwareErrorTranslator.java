/*
 * Splits a message at its first colon and looks up the part before it in ErrorMessages, passing
 * the rest as the argument when there is one.
 */
package com.ixdaria.obcs;

/**
 * Turns the error of a VMware step into the text the user reads. The migration raises its errors
 * as "KEY" or "KEY:detail" (KEY in capitals and underscores): those come back as the client's
 * message for KEY with the detail; any other error comes back null, to be shown as it is.
 */
public final class VMwareErrorTranslator
{
	private VMwareErrorTranslator()
	{
	}

	public static String translate(String language, String message, EnvironmentInfo environment)
	{
		if (message == null)
		{
			return null;
		}
		int i = message.indexOf(':');
		String key = i < 0 ? message : message.substring(0, i);
		// The key must be one or more capitals or underscores, so "" or "Disk full" give null;
		// "VM_NOT_FOUND:C:\vm" splits at index 12 into the key VM_NOT_FOUND and the detail
		// "C:\vm", and any later colon stays in the detail.
		if (!key.matches("[A-Z_]+"))
		{
			return null;
		}
		return i < 0 ? ErrorMessages.INSTANCE.getMessage(key) : ErrorMessages.INSTANCE.getMessage(key, message.substring(i + 1));
	}
}
