/*
 * Declares only getBackupSet, so any screen can host an explorer by returning the set it edits.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.obc.core.profile.BackupSet;

/**
 * The screen an explorer is shown in: it hands the explorer the backup set being edited, whose
 * selected and deselected sources the explorer shows.
 */
public interface FrameHost
{
	BackupSet getBackupSet();
}
