package com.ixdaria.cloudbackogo.uicomponent;

import com.ixdaria.alrero.ListItem;

/**
 * Item type the plan selection renderer draws; other values render blank.
 */
public abstract class AbstractListItem extends ListItem
{
	public AbstractListItem(String title)
	{
		super(title);
	}
}
