/*
 * Keeps a host message's level together with its text, which is resolved through VmwareRes.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.attrib.VmMessage;

import java.util.Locale;

/** A message of a VMware host in the user's language: its level and its text. */
public class LocalizedMessage
{
	private final String level;
	private final String text;

	private LocalizedMessage(String level, String text)
	{
		this.level = level;
		this.text = text;
	}

	public static LocalizedMessage create(Locale locale, VmMessage info, VmwareRes res)
	{
		// Passes the key, default text and arguments to res.getText, and copies the level
		// unchanged from the message.
		return new LocalizedMessage(info.getLevel(), res.getText(info.getKey(), info.getDefaultText(), info.getArgs()));
	}

	public String getLevel()
	{
		return level;
	}

	public String getText()
	{
		return text;
	}
}
