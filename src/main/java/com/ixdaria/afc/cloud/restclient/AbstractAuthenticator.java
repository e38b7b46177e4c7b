/*
 * Base of the service authenticators. It keeps the user's name and password together with a cached
 * token and its expiry, and subclasses fetch new tokens through refreshAccessToken. It also builds
 * an HttpURLConnection-based Jersey client that goes through the access info's proxy when one is
 * set.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;

/**
 * Holds the user's credentials and the access token obtained with them. getAccessToken returns
 * the cached token while it is valid and otherwise asks the subclass to fetch a new one.
 */
public abstract class AbstractAuthenticator implements Authenticator
{
	private final String username;

	private final String password;

	private String accessToken;

	/**
	 * Null means the token is treated as never expiring.
	 */
	private Date tokenExpiry;

	protected AbstractAuthenticator(String username, String password, String accessToken)
	{
		this.username = username;
		this.password = password;
		this.accessToken = accessToken;
	}

	/**
	 * Fetches a new token from the service; it stores the token with setAccessToken (and its
	 * expiry with setTokenExpiry) and returns it, or null when the service refused.
	 */
	protected abstract String refreshAccessToken();

	public String getAccessToken()
	{
		// A new token is fetched when none is cached or when the expiry is at or before now. With
		// a null expiry, a cached token is reused indefinitely.
		if (accessToken == null || (tokenExpiry != null && tokenExpiry.getTime() <= System.currentTimeMillis())) {
			// The stale token is dropped first, so a refresh that throws or returns null leaves
			// nothing cached and the next call tries again.
			accessToken = null;
			// The result is returned directly. It is only cached if the subclass calls
			// setAccessToken.
			return refreshAccessToken();
		}
		return accessToken;
	}

	public final void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public final void setTokenExpiry(Date tokenExpiry)
	{
		this.tokenExpiry = tokenExpiry;
	}

	public final Date getTokenExpiry()
	{
		return tokenExpiry;
	}

	public final String getUsername()
	{
		return username;
	}

	public final String getPassword()
	{
		return password;
	}

	/**
	 * A Jersey client for the access info: through its proxy when one is set, streaming request
	 * bodies in chunks instead of buffering them.
	 */
	protected Client createClient(AbstractRemoteAccessInfo access)
	{
		// A null access info means the client connects directly.
		final ProxyInfo proxyInfo = access == null ? null : access.getProxyInfo();
		Client client = new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory()
		{
			public HttpURLConnection getHttpURLConnection(URL url) throws IOException
			{
				// A proxy without a host also means a direct connection.
				if (proxyInfo == null || proxyInfo.getHost() == null) {
					return (HttpURLConnection) url.openConnection();
				}
				return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort())));
			}
		}), new DefaultClientConfig());
		// Request bodies are sent in 64 KiB chunks.
		client.setChunkedEncodingSize(64 * 1024);
		return client;
	}
}
