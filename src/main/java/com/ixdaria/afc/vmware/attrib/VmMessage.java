/*
 * Carries one message from the host to a VmwareCallback, which shows it or turns it into text.
 */
package com.ixdaria.afc.vmware.attrib;

/** A message of the host: its key, arguments, level ("INFO", "WARN", "ERRO", "HIDE") and text when no resource holds the key. */
public class VmMessage
{
	private final String level;
	private final String key;
	private final Object[] args;
	private final String defaultText;

	public VmMessage(String level, String key, String defaultText, Object... args)
	{
		this.level = level;
		this.key = key;
		this.defaultText = defaultText;
		// The arguments array is kept as passed; a call with no arguments gives an empty array,
		// not null.
		this.args = args;
	}

	public String getLevel()
	{
		return level;
	}

	public String getKey()
	{
		return key;
	}

	public Object[] getArgs()
	{
		return args;
	}

	public String getDefaultText()
	{
		return defaultText;
	}
}
