/*
 * JLabel that uses a bold 16-point version of its look-and-feel font; setAccentColor sets the text
 * colour.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** The heading of a section of a page, in the accent colour. */
public class SectionLabel extends JLabel
{
	public SectionLabel()
	{
		setFont(getFont().deriveFont(Font.BOLD, 16f));
	}

	public void setAccentColor(Color color)
	{
		// A null colour keeps the current colour.
		if (color != null)
		{
			setForeground(color);
		}
	}
}
