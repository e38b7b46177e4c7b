/*
 * Base of the questions sent to a VmwareCallback's prompt method; VmChoicePrompt adds options and
 * an answer to it.
 */
package com.ixdaria.afc.vmware.attrib;

/** A question of the host to the user: its key, argument and text when no resource holds the key. */
public abstract class VmPrompt
{
	private final String key;
	private final String argument;
	private final String defaultText;

	protected VmPrompt(String key, String argument, String defaultText)
	{
		this.key = key;
		this.argument = argument;
		this.defaultText = defaultText;
	}

	public String getKey()
	{
		return key;
	}

	public String getArgument()
	{
		return argument;
	}

	public String getDefaultText()
	{
		return defaultText;
	}
}
