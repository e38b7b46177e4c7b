/*
 * Only sets a white background; JPanel's default layout and opacity stay as they are.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Color;

import javax.swing.JPanel;

/** A white card that holds the sections of a page. */
public class CardPanel extends JPanel
{
	public CardPanel()
	{
		setBackground(Color.WHITE);
	}
}
