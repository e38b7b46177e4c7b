/*
 * Action item panel that keeps the base width but takes its height from the owning item's
 * itemHeight, read on each size request.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.ActionItemPanel;

import java.awt.Dimension;

public class ClickableItemPanel
	extends ActionItemPanel
{
	final ClickableItem owner;
	
	protected ClickableItemPanel(ClickableItem paramItem)
	{
		super(paramItem);
		owner = paramItem;
	}
	
	@Override
	public Dimension getItemSize()
	{
		return new Dimension(getBaseSize().width, owner.itemHeight);
	}
	
}
