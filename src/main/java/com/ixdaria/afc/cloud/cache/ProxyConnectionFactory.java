/*
 * Makes a Jersey client reach the network only through one fixed HTTP proxy. The constructor
 * builds the proxy address and, when a user name is given, the Basic credential once.
 * getConnection then opens every URL through that proxy and attaches the credential.
 */
package com.ixdaria.afc.cloud.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.glassfish.jersey.client.HttpUrlConnectorProvider;

/**
 * Opens the connections of a Jersey client through an HTTP proxy, with basic proxy credentials
 * when a user name is set.
 */
public class ProxyConnectionFactory implements HttpUrlConnectorProvider.ConnectionFactory
{
	private final Proxy proxy;
	private final String authorization;

	public ProxyConnectionFactory(String host, int port, String username, String password)
	{
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		// The value is "Basic " plus base64 of "user:password" in UTF-8. A null password counts as
		// empty, and with no user name no header is sent.
		this.authorization = username == null || username.length() == 0 ? null
			: "Basic " + Base64.getEncoder().encodeToString((username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
	}

	public HttpURLConnection getConnection(URL url) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
		if (authorization != null)
		{
			c.setRequestProperty("Proxy-Authorization", authorization);
		}
		return c;
	}
}
