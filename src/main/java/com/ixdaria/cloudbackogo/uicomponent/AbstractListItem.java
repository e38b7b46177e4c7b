/*
 * Abstract base for list items that passes the title straight to LibraryListItem.
 */
package com.ixdaria.cloudbackogo.uicomponent;

import com.ixdaria.alrero.LibraryListItem;

public abstract class AbstractListItem extends LibraryListItem
{
	public AbstractListItem(String title)
	{
		super(title);
	}
}
