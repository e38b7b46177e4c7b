/*
 * Pairs an id with its display text; toString returns the label, so components that render items
 * by toString show the label.
 */
package com.ixdaria.alrero;

/** An item of a choice dialog: its id and the label shown. */
public class ChoiceItem
{
	private final String id;
	private final String label;

	public ChoiceItem(String id, String label)
	{
		this.id = id;
		this.label = label;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
