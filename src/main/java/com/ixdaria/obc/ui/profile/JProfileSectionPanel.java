/*
 * A JSectionPanel tied to its owner frame with the section key "SECTION_PROFILE" and a fixed
 * color; it adds no behaviour of its own.
 */
package com.ixdaria.obc.ui.profile;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The user profile section of the main screen.
 */
public class JProfileSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(0, 160, 170);

	public JProfileSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_PROFILE", SECTION_COLOR);
	}
}
