/*
 * Immutable value object for the connection details of a mail service: all five values are fixed
 * in the constructor and only read afterwards, with no checks on null or format. useProxy only
 * records the choice, and the code that reads it decides how to apply it.
 */
package com.ixdaria.obcs;

/**
 * A mail service a restore puts mailboxes back into (an Exchange server reached over EWS): its
 * host (or the full URL of its EWS endpoint), the account and domain to sign in with, and
 * whether the backup set's proxy is used.
 */
public class CloudServiceLocation
{
	private final String host;
	private final String userName;
	private final String password;
	private final String domain;
	private final boolean useProxy;

	public CloudServiceLocation(String host, String userName, String password, String domain, boolean useProxy)
	{
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.useProxy = useProxy;
	}

	public String getHost()
	{
		return host;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDomain()
	{
		return domain;
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}
}
