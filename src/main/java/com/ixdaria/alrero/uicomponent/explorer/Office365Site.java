/*
 * Marks a child of the site collections folder by its type; Office365Folder.createChild chooses
 * this class, and otherwise it behaves as an Office365Folder.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

/**
 * A SharePoint site collection of a Microsoft 365 backup (an entry of "Office 365/Site
 * Collections"): shown like a file, with its action icon.
 */
public class Office365Site extends Office365Folder
{
	public Office365Site(RestoreFile file, RestoreSet restoreSet, Office365Folder parentFolder)
	{
		super(file, restoreSet, parentFolder);
	}
}
