/*
 * Shows text as an HTML-underlined label with a hand cursor, and routes clicks made while enabled
 * to the overridable onClick hook.
 */
package com.ixdaria.obcs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A text link: underlined text in the link colour; a click while enabled calls onClick.
 */
public class LinkLabel extends JLabel
{
	private String linkText = "";

	public LinkLabel()
	{
		setForeground(new Color(0, 102, 204));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				if (isEnabled())
				{
					onClick(evt);
				}
			}
		});
	}

	public void setLinkText(String text)
	{
		linkText = text == null ? "" : text;
		// & is escaped before < so that the & of "&lt;" is not escaped again. For example, "a<b"
		// becomes "<html><u>a&lt;b</u></html>". getLinkText keeps the unescaped text, and null
		// counts as empty.
		setText("<html><u>" + linkText.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>");
	}

	public String getLinkText()
	{
		return linkText;
	}

	public void setLinkColor(Color color)
	{
		if (color != null)
		{
			setForeground(color);
		}
	}

	protected void onClick(MouseEvent evt)
	{
	}
}
