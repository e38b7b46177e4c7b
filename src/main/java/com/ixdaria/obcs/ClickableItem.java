/*
 * Action item whose Swing component is a ClickableItemPanel bound back to this item.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.ActionItem;

import javax.swing.JComponent;

public class ClickableItem
	extends ActionItem
{
	@Override
	protected JComponent createComponent()
	{
		return new ClickableItemPanel(this);
	}
}
