/*
 * Adds a list of options and the chosen option's id to a prompt; whoever answers the prompt sets
 * the id.
 */
package com.ixdaria.afc.vmware.attrib;

import java.util.ArrayList;

/** A question answered by picking one of its options; the answer is the option's id. */
public class VmChoicePrompt extends VmPrompt
{
	private final ArrayList<VmChoiceOption> options;
	private String selectedId;

	public VmChoicePrompt(String key, String argument, String defaultText, ArrayList<VmChoiceOption> options, String selectedId)
	{
		super(key, argument, defaultText);
		// The list is kept as passed, not copied.
		this.options = options;
		// May be null or any text; nothing here checks it against the options' ids.
		this.selectedId = selectedId;
	}

	public ArrayList<VmChoiceOption> getOptions()
	{
		return options;
	}

	public String getSelectedId()
	{
		return selectedId;
	}

	public void setSelectedId(String selectedId)
	{
		this.selectedId = selectedId;
	}
}
