/*
 * Registers the Restore section with its message key and green section colour; canExit refuses to
 * close the window while runningPanel reports its running view as shown.
 */
package com.ixdaria.alrero.ui.restore;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Restore section of the main screen.
 */
public class JRestoreWizardPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(0, 150, 80);

	public JRestoreWizardPanel(AppFrame owner)
	{
		super(owner, "SECTION_RESTORE", SECTION_COLOR);
	}

	/** The window may close unless the section is still at work. */
	public boolean canExit()
	{
		return !runningPanel.isRunningShown();
	}
}
