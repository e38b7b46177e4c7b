/*
 * Builds an item's Swing component lazily on the first getComponent call and keeps it. Subclasses
 * supply the component through createComponent and react to clicks by overriding onClick, which
 * ActionItemPanel's mouse listener calls.
 */
package com.ixdaria.alrero.ui;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * An item of the main window: a component that runs the item's action when clicked.
 */
public abstract class ActionItem
{
	/** Height of the item's component; starts at the default item height. */
	public int itemHeight = ActionItemPanel.BASE_HEIGHT;
	
	/**
	 * Null until the first getComponent call; after that it holds the one component returned by
	 * every later call.
	 */
	private JComponent component = null;
	
	public ActionItem()
	{
	}
	
	/** The panel drawing this item. */
	protected abstract JComponent createComponent();
	
	/**
	 * Synchronized so two threads asking at once cannot both see null and each build a component.
	 * If createComponent throws, the field stays null and the next call tries again.
	 */
	public synchronized JComponent getComponent()
	{
		if (component == null) {
			component = createComponent();
		}
		return component;
	}
	
	/** Called when the item's component is clicked; items with an action override it. */
	protected void onClick(MouseEvent e)
	{
	}
}
