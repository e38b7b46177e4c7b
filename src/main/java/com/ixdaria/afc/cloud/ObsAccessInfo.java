/*
 * Builds a remote access info for the backup server from the usual host, port, login and TLS
 * settings, with cloud name OBS, no location and a fixed request path.
 */
package com.ixdaria.afc.cloud;

/**
 * The backup server (OBS) as a storage target: its host and port, the user's login and password,
 * and the path under which the server answers the user, policy and storage requests.
 */
public class ObsAccessInfo extends AbstractRemoteAccessInfo
{
	/** The path of the server's client requests (user, policy, advertisement, storage). */
	private static final String PATH_PREFIX = "/obs/obc";

	public ObsAccessInfo(String host, int port, String username, String password, String topDir, boolean secure, String encryptKey, ProxyInfo proxyInfo)
	{
		// Starts with an empty certificate list; the superclass takes secure before topDir, the
		// reverse of this constructor's order.
		super(host, port, username, password, secure, topDir, encryptKey, proxyInfo, new java.util.ArrayList<java.security.cert.X509Certificate>());
	}

	public String getPathPrefix()
	{
		return PATH_PREFIX;
	}

	/** The service this access info reaches: the login at the server's host and port. */
	public String getId()
	{
		// Example: user "u", host "h", port 443 gives "u@h:443".
		return getUsername() + "@" + getHost() + ":" + getPort();
	}

	public String getCloudName()
	{
		return IConstant.Cloud.OBS.name();
	}

	public String getLocation()
	{
		return null;
	}
}
