/*
 * Builds a new MessageDialog over the frame for each message, gives it the colour when one is
 * passed, then hands it the message type, text and mask flag.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.alrero.uicomponent.MessageDialog;

import java.awt.Color;
import java.awt.Component;

/** Messages of the screens shown over the frame with OK; each returns when it is closed. */
public final class DialogUtil
{
	private DialogUtil()
	{
	}

	/** A message (JOptionPane message type) asked from the given component of the frame. */
	public static void showMessage(AppFrame frame, Component owner, int type, String message, boolean mask)
	{
		// Delegates to show with no colour, so the dialog keeps its own default colour.
		show(frame, null, type, message, mask);
	}

	/** A message in the page's colour. */
	public static void show(AppFrame frame, Color color, int type, String message, boolean mask)
	{
		// A new dialog on every call; nothing is shared between messages.
		MessageDialog dialog = new MessageDialog(frame);
		if (color != null)
		{
			dialog.setColor(color);
		}
		dialog.addMessage(type, message, mask);
	}
}
