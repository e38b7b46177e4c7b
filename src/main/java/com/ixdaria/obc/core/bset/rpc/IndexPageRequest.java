/*
 * Base of the index page requests: the constructor fills login, set, client version and host, and
 * each subclass only supplies its stub URI.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.alrero.backupcmd.BackupRequest;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * A request for an index of a backup set, sent to the named backup server with the user's login:
 * the client and set travel in the request body, the parameters in the query string of the stub
 * URI. The program's HttpClient carries it (plain HTTP, through the profile's proxy).
 */
public abstract class IndexPageRequest extends BackupRequest
{
	protected IndexPageRequest(String clientInfo, String accountID, String password, String backupSetID, int indexSource,
		String protocol, String obsHost, ProjectInfo pi)
	{
		// The index source goes in as a long; the client version and host are set after the base
		// constructor has run.
		super(accountID, "", password, backupSetID, (long) indexSource, pi);
		setString("CLIENT_VERSION", clientInfo);
		setServerHost(obsHost);
	}

	/** A request parameter. */
	protected final void set(String name, String value)
	{
		setParameter(name, value);
	}

	protected final void setPort(String port)
	{
		setServerPort(port);
	}

	/** The server path of the request with its query string. */
	public abstract String getStubURI();

	/**
	 * Final, so subclasses shape the request only through getStubURI; the command is exactly that
	 * URI.
	 */
	public final String getCommand()
	{
		return getStubURI();
	}
}
