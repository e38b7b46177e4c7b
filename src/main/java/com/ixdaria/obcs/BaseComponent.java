/*
 * A JPanel subclass that adds nothing beyond the default constructor.
 */
package com.ixdaria.obcs;

import javax.swing.JPanel;

/**
 * Base of the client's Swing panels.
 */
@SuppressWarnings("serial")
public class BaseComponent extends JPanel
{
	public BaseComponent()
	{
		super();
	}
}
