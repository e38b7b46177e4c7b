/*
 * An EventMessage that also carries a category and a level string; both are set at construction
 * and returned by plain getters.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

/**
 * An event message logged under a menu category and at a level ("INFO", "WARN", "ERROR").
 */
public class CategoryEvent extends EventMessage
{
	private final String category;
	private final String level;

	public CategoryEvent(Object source, Object content, String category, String level)
	{
		super(source, content);
		this.category = category;
		this.level = level;
	}

	public final String getCategory()
	{
		return category;
	}

	public final String getLevel()
	{
		return level;
	}
}
