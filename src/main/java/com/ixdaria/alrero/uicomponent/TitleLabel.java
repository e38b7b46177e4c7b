/*
 * SectionLabel with its bold font raised to 24 points.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Font;

/** The title of a page: a larger section heading. */
public class TitleLabel extends SectionLabel
{
	public TitleLabel()
	{
		// Runs after the SectionLabel constructor, replacing its 16-point font.
		setFont(getFont().deriveFont(Font.BOLD, 24f));
	}
}
