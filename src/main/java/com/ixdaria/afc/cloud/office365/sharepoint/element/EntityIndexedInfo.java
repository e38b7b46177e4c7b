/*
 * Adds the meta folder setting of a list or library to its index entry.
 */
package com.ixdaria.afc.cloud.office365.sharepoint.element;

/**
 * Index entry of a list or library. Its meta folder setting is FALSE (no meta folder), TRUE (meta
 * folder allowed) or ALL (meta folder requested, for the metadata export).
 */
public class EntityIndexedInfo extends SharePointElement.IndexedInfo
{
	private final String metaFolder;

	public EntityIndexedInfo(String path, boolean selected, boolean deleted, String metaFolder)
	{
		super(path, selected, deleted);
		this.metaFolder = metaFolder;
	}

	public boolean isMetaFolderRequested()
	{
		// Only the exact text "ALL" counts. Null, "TRUE" or any other value gives false.
		return "ALL".equals(metaFolder);
	}
}
