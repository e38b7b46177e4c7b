/*
 * Adds nothing to the inherited Backup Sets section; the constructor only hands the owning frame
 * to the superclass.
 */
package com.ixdaria.cloudbackogo.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;

/**
 * The CBK Go Backup Sets section: the standard section, built by the CBK Go main screen.
 */
public class JBackupSetsSectionPanel extends com.ixdaria.alrero.ui.backupsets.JBackupSetsSectionPanel
{
	public JBackupSetsSectionPanel(AppFrame owner)
	{
		super(owner);
	}
}
