/*
 * Draws an ActionItem and forwards every mouse click on it to the item's onClick. Layouts read its
 * preferred size, which comes from getItemSize, so a subclass changes the item's size by
 * overriding that method; the default is 160 by 40.
 */
package com.ixdaria.alrero.ui;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The panel drawing an ActionItem; a click on it runs the item's onClick.
 */
public class ActionItemPanel
	extends JPanel
{
	static final int BASE_WIDTH = 160;
	static final int BASE_HEIGHT = 40;
	
	protected final ActionItem item;
	
	/**
	 * The listener keeps no state and reads the final item field at click time, so clicks always
	 * reach the item given here.
	 */
	protected ActionItemPanel(ActionItem item)
	{
		this.item = item;
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				ActionItemPanel.this.item.onClick(e);
			}
		});
	}
	
	/** The size of the item; the default item size unless a subclass says otherwise. */
	public Dimension getItemSize()
	{
		return getBaseSize();
	}
	
	/** The default item size. */
	protected Dimension getBaseSize()
	{
		return new Dimension(BASE_WIDTH, BASE_HEIGHT);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		return getItemSize();
	}
}
