/*
 * Section heading whose colour is set through setColor; a null colour is ignored.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Color;

/** The heading of a settings page, in the page's colour. */
public class HeaderLabel extends SectionLabel
{
	public void setColor(Color color)
	{
		setAccentColor(color);
	}
}
