/*
 * Opens the quick start wizard for an application frame: the constructor hands the owner to
 * QuickStartWizard, and start does nothing but call its open.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.backupsets.QuickStartWizard;

/**
 * Quick start of a profile without backup sets: the six-step wizard (QuickStartWizard) that
 * creates the first set, saves it and starts its first backup.
 */
public class JQuickStartWizard extends QuickStartWizard
{
	public JQuickStartWizard(AppFrame owner)
	{
		super(owner);
	}

	public void start()
	{
		open();
	}
}
