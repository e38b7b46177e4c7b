/*
 * Base of the profile settings pages. It stores the frame and options for subclasses, sets the
 * page background, and leaves the help page name to each subclass.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.ui.AppFrame;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * One page of the user profile settings, shown in the client window. Each page names its own help
 * page.
 */
public abstract class ProfilePanel
	extends JPanel
{
	protected final AppFrame frame;
	protected final PanelOptions options;

	protected ProfilePanel(AppFrame frame, Color background, PanelOptions options)
	{
		this.frame = frame;
		this.options = options;
		setBackground(background);
	}

	/** The help page of this profile page. */
	public abstract String getHelpPageName();
}
