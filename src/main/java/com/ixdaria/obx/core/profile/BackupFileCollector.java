/*
 * Holds the context one listing pass works in: the project and backup job, the index database, the
 * iterator of files, the listing and backup-set events, and the product type and profile values.
 * All of them are fixed at construction in final fields.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.alrero.IndexDatabase;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Iterator;

/**
 * The handler an index takes the backup files of a listing with: the files the iterator gives,
 * of one backup job, for the index database, marked with the profile's tag.
 */
public class BackupFileCollector implements com.ixdaria.afc.bfs.v6.BackupFileHandler
{
	private final ProjectInfo project;
	private final String backupJobId;
	private final boolean currentOnly;
	private final GeneralEvent listingEvent;
	private final IndexDatabase index;
	private final Iterator files;
	private final String productType;
	private final String profileTag;
	private final boolean profileFlag;
	private final BackupSetEvent event;

	public BackupFileCollector(ProjectInfo project, String backupJobId, boolean currentOnly, GeneralEvent listingEvent, IndexDatabase index, Iterator files,
		String productType, String profileTag, boolean profileFlag, BackupSetEvent event)
	{
		// Arguments are stored as given, with no null checks; files is a raw Iterator, so its
		// elements are not typed here.
		this.project = project;
		this.backupJobId = backupJobId;
		this.currentOnly = currentOnly;
		this.listingEvent = listingEvent;
		this.index = index;
		this.files = files;
		this.productType = productType;
		this.profileTag = profileTag;
		this.profileFlag = profileFlag;
		this.event = event;
	}
}
