/*
 * Menu choice with an id used for identity and a text used for display. When the text is null, the
 * id is shown instead.
 */
package com.ixdaria.alrero;

/**
 * One choice of a menu or combo box: a fixed id and the text shown for it (the id when no text
 * is given).
 */
public class MenuOption
{
	private final String id;
	private final String text;

	public MenuOption(String id)
	{
		this(id, id);
	}

	public MenuOption(String id, String text)
	{
		this.id = id;
		this.text = (text == null) ? id : text;
	}

	public String getId()
	{
		return id;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two options are equal only when both ids are non-null and equal; the shown text plays no
		// part.
		return (o instanceof MenuOption) && id != null && id.equals(((MenuOption) o).id);
	}

	@Override
	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public String toString()
	{
		return text;
	}
}
