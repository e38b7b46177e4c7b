/*
 * Makes FtpsClient connect through an HTTP proxy given by host and port, and keeps the proxy user
 * and password so they can be read back.
 */
package com.alrero.backup;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * FtpsClient whose control and data connections are tunnelled through an HTTP proxy (CONNECT).
 * The JVM's java.net.Authenticator answers a proxy that asks for the user and password.
 */
final class ProxyFtpsClient extends FtpsClient
{
	private final String proxyUser;

	private final String proxyPassword;

	ProxyFtpsClient(String proxyHost, int proxyPort, String proxyUser, String proxyPassword)
	{
		// InetSocketAddress tries to resolve the host here. A port outside 0–65535 throws
		// IllegalArgumentException before the credentials are stored.
		setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	final String getProxyUser()
	{
		return proxyUser;
	}

	final String getProxyPassword()
	{
		return proxyPassword;
	}
}
