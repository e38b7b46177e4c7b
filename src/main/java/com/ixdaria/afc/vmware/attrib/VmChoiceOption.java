/*
 * Holds one option of a VmChoicePrompt: the id that becomes the answer and the label shown for it.
 */
package com.ixdaria.afc.vmware.attrib;

/** An option of a choice prompt. */
public class VmChoiceOption
{
	private final String id;
	private final String label;

	public VmChoiceOption(String id, String label)
	{
		this.id = id;
		this.label = label;
	}

	public String getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}
}
