package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.backupsets.JBackupSetsSectionPanel;

/**
 * Quick start of a profile without backup sets: opens the Backup Sets section, where the first
 * set is created.
 */
public class JQuickStartWizard extends JBackupSetsSectionPanel
{
	public JQuickStartWizard(AppFrame owner)
	{
		super(owner);
	}

	public void start()
	{
		showSection();
	}
}
