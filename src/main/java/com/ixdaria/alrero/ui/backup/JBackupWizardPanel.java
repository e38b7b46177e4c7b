/*
 * Adds the Backup section to the main screen with its message key and color, and keeps the window
 * from closing while the section's running view is shown.
 */
package com.ixdaria.alrero.ui.backup;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Backup section of the main screen.
 */
public class JBackupWizardPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(0, 122, 204);

	public JBackupWizardPanel(AppFrame owner)
	{
		super(owner, "SECTION_BACKUP", SECTION_COLOR);
	}

	/** The window may close unless the section is still at work. */
	public boolean canClose()
	{
		return !runningPanel.isRunningShown();
	}
}
