/*
 * Holds the type, address and optional login of a destination's proxy, fixed at construction and
 * read back through getters.
 */
package com.ixdaria.afc.cloud;

/**
 * The proxy a destination is reached through (HTTP or SOCKS5), with its optional login.
 */
public class ProxyInfo
{
	private final ProxyType type;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final String domain;

	public ProxyInfo(ProxyType type, String host, int port, String user, String password, String domain)
	{
		this.type = type;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.domain = domain;
	}

	public ProxyInfo(String host, int port, String user, String password)
	{
		// Shorthand for an HTTP proxy with no domain.
		this(ProxyType.HTTP, host, port, user, password, null);
	}

	public final ProxyType getType()
	{
		return type;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	public final String getUser()
	{
		return user;
	}

	/**
	 * Returns the same field as getUser.
	 */
	public final String getUsername()
	{
		return user;
	}

	public final String getPassword()
	{
		return password;
	}

	public final String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		// Writes the type, user and address; without a user the "@" part is dropped, and the
		// password and domain are never written.
		return type + "://" + (user == null ? "" : user + "@") + host + ":" + port;
	}
}
