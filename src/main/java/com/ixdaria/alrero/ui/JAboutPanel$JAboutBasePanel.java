/*
 * A section panel with a grey title whose content area shows only the product title from AppInfo.
 */
package com.ixdaria.alrero.ui;

import com.alrero.backup.AppInfo;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * The About section: the product's title.
 */
public class JAboutPanel$JAboutBasePanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(90, 90, 90);

	public JAboutPanel$JAboutBasePanel(AppFrame owner)
	{
		super(owner, "SECTION_ABOUT", SECTION_COLOR);
		jContentPanel.add(new JLabel(AppInfo.getTitle()));
	}
}
