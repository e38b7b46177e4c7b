/*
 * Declares what a backup-set source offers: its list of backup sets and a setter for their
 * destination.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;

public interface BackupSetProvider
{
	ArrayList<BackupSet> getBackupSets();
	void setDestination(AbstractDestination dest);
}
