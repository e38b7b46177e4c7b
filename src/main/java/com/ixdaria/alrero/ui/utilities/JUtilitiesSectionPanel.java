/*
 * Builds the Utilities section panel by passing its owner frame, the SECTION_UTILITIES key and the
 * constant SECTION_COLOR to the JSectionPanel constructor.
 */
package com.ixdaria.alrero.ui.utilities;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Utilities section of the main screen.
 */
public class JUtilitiesSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(200, 40, 60);

	public JUtilitiesSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_UTILITIES", SECTION_COLOR);
	}
}
