/*
 * A legacy profile that also carries the server URL, server name and login given at start-up, all
 * fixed for the life of the object.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * The user profile of the Free edition, which signs on to the backup server given at start-up
 * with the given login.
 */
public class CbfProfile extends LegacyProfile
{
	private final URL serverUrl;
	private final String serverName;
	private final String loginName;
	private final String loginPassword;

	public CbfProfile(ProjectInfo context, File file, URL serverUrl, String serverName, String loginName, String loginPassword)
		throws IOException, SAXException
	{
		super(context, file);
		this.serverUrl = serverUrl;
		this.serverName = serverName;
		this.loginName = loginName;
		this.loginPassword = loginPassword;
	}

	public final URL getServerUrl()
	{
		return serverUrl;
	}

	public final String getServerName()
	{
		return serverName;
	}

	@Override
	public final String getLoginName()
	{
		// A null login from start-up falls back to the login stored in the profile file; the
		// password has no such fallback and is returned as passed.
		return loginName != null ? loginName : super.getLoginName();
	}

	public final String getLoginPassword()
	{
		return loginPassword;
	}
}
