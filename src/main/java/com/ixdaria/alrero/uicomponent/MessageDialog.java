/*
 * Aliases over JMessagePanel: setColor sets the section colour, and addMessage shows an OK-only
 * box and waits for it to close.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.alrero.ui.AppFrame;

import java.awt.Color;

/**
 * A message over the frame with OK: addMessage shows it and returns when it is closed.
 */
public class MessageDialog extends JMessagePanel
{
	public MessageDialog(AppFrame owner)
	{
		super(owner);
	}

	public void setColor(Color color)
	{
		setSectionColor(color);
	}

	public void addMessage(int type, String message, boolean mask)
	{
		display(type, message, mask);
	}
}
