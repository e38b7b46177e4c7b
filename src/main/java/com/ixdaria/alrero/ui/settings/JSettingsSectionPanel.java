/*
 * Registers the Settings section under its message key with a grey section colour, both passed to
 * JSectionPanel.
 */
package com.ixdaria.alrero.ui.settings;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Settings section of the main screen.
 */
public class JSettingsSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(90, 90, 90);

	public JSettingsSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_SETTINGS", SECTION_COLOR);
	}
}
