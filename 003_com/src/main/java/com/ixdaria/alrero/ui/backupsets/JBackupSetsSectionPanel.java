package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.JSectionPanel;

import java.awt.Color;

/**
 * The Backup Sets section of the main screen.
 */
public class JBackupSetsSectionPanel extends JSectionPanel
{
	public static final Color SECTION_COLOR = new Color(230, 120, 0);

	public JBackupSetsSectionPanel(AppFrame owner)
	{
		super(owner, "SECTION_BACKUP_SETS", SECTION_COLOR);
	}
}
