/*
 * Builds and sends the request that starts a server backup job for one set: the constructor fills
 * it from the set and mode, getCommand forms the page path, send opens the reply.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.alrero.backupcmd.RequestType;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.IOException;
import java.io.InputStream;

/** Asks the profile's backup server to take a backup job of a set, in the given job mode; the server answers OK or its error. */
public final class BackupJobRequestCmd extends BackupBlock
{
	private final BackupSet backupSet;

	public BackupJobRequestCmd(ProjectInfo context, String userName, String password, BackupSet backupSet, BackupJobMode mode)
	{
		super(userName, password, backupSet.getID(), mode, context);
		this.backupSet = backupSet;
	}

	public String getCommand()
	{
		// The prefix depends on the set's type, so sets of different types reach different request
		// pages; the query string comes last.
		return ProjectInfo.getProductType().getRequestPrefixFor(backupSet.getType()) + "BackupJobRequest." + Edition.PRODUCT_CODE
				+ getQueryString();
	}

	/** Sends the request; the server's reply. */
	public InputStream send() throws IOException
	{
		// The caller owns the returned stream and must close it.
		return openStream();
	}
}
