/*
 * Adapts a CloudHelper to the backup file filter type. Acceptance, filter name, type and
 * description all come from the helper, and acceptance is checked against a FileSet held by this
 * filter.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

public class CloudFileFilter extends BackupFileFilter
{
	private CloudHelper cloudHelper = null;

	/**
	 * A single FileSet lasts as long as the filter and is passed on every accept call, so anything
	 * the helper keeps in it carries across calls.
	 */
	private FileSet fileSet = new FileSet();

	public CloudFileFilter(String bkPathSrc, String bkDirDest, String className, boolean bIncSub, GeneralEvent lsnr, CloudHelper cloudHelper, Iterator itFilt, String dataHashCode, boolean backupCondidates)
	{
		super(bkPathSrc, bkDirDest, bIncSub, lsnr, null, itFilt, dataHashCode, true);
		this.cloudHelper = cloudHelper;
	}

	public final boolean accept(String name, BackupFile noHashBackupFile)
	{
		return this.cloudHelper.isIncluded(noHashBackupFile, fileSet);
	}
	
	public final String getFilterName()
	{
		return this.cloudHelper.getFilterName();
	}
	
	public final String getFilterType()
	{
		return CloudHelper.getFilterType();
	}
	
	public String getFilterDescription()
	{
		return this.cloudHelper.getFilterDescription();
	}
}
