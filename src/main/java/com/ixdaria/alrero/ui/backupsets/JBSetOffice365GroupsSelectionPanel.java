/*
 * Lists the Microsoft 365 groups under the "Office 365/Groups" root with the groups folder type,
 * using the base class's child-folder listing. The panel's title becomes "Groups", the part after
 * the last slash.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Component;

/** Picks the Microsoft 365 groups a set backs up. */
public class JBSetOffice365GroupsSelectionPanel extends JBSetOffice365ItemsSelectionPanel
{
	public JBSetOffice365GroupsSelectionPanel(AppFrame uiContext, Component dialogOwner, BackupSet workingSet, SelectionSummary summary,
		Office365BackupManager backupManager, SourceSelectionListener listener)
	{
		super(uiContext, dialogOwner, workingSet, summary, backupManager, listener, "Office 365/Groups", Constant$Office365DummyFolder.GROUPS);
	}
}
