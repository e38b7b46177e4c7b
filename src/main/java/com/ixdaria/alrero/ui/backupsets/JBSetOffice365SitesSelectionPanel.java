/*
 * Lists SharePoint site collections under the "Office 365/Site Collections" root, with the panel
 * titled "Site Collections". It differs from the other item pickers only in how the items are
 * listed.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.core.backup.office365.Office365Folder;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Component;
import java.util.Iterator;

/** Picks the SharePoint site collections a set backs up. */
public class JBSetOffice365SitesSelectionPanel extends JBSetOffice365ItemsSelectionPanel
{
	public JBSetOffice365SitesSelectionPanel(AppFrame uiContext, Component dialogOwner, BackupSet workingSet, SelectionSummary summary,
		Office365BackupManager backupManager, SourceSelectionListener listener)
	{
		super(uiContext, dialogOwner, workingSet, summary, backupManager, listener, "Office 365/Site Collections",
			Constant$Office365DummyFolder.SITE_COLLECTIONS);
	}

	@Override
	protected Iterator<Office365Folder> list(Office365Folder root) throws Exception
	{
		// Site collections come from getSiteCollections instead of the base class's child-folder
		// listing. loadData calls this only when setItems gave no items.
		return backupManager.getSiteCollections(root);
	}
}
