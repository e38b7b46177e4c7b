/*
 * Static HTTP helpers. sendRequest and openStream build a URL with toUrl and toQuery, open a
 * connection through open (proxy, credentials, timeouts, headers), and read it through body, which
 * turns HTTP errors into IOException. The caller owns the returned stream and must close it.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * HTTP calls of the client to its server (the shop pages): a form POST or a GET, through the
 * profile's proxy when one is enabled, with extra request headers.
 */
public final class HttpUtil
{
	/**
	 * open applies both timeouts to every connection: 30 seconds to connect, five minutes between
	 * reads.
	 */
	public static final int CONNECT_TIMEOUT = 30 * 1000;
	public static final int READ_TIMEOUT = 5 * 60 * 1000;

	private HttpUtil()
	{
	}

	/**
	 * POSTs the parameters as a form (or GETs them in the query when post is false) and returns the
	 * response body.
	 *
	 * @throws IOException when the server cannot be reached or answers with an HTTP error
	 */
	public static InputStream sendRequest(ProxySettings proxy, String host, String port, String path, Map params, Map<String, String> headers, String protocol, boolean post) throws IOException
	{
		String query = toQuery(params);
		// For a GET the query goes into the URL and for a POST it is the body, so it is built once
		// and used either way.
		URL url = toUrl(protocol, host, port, path, post ? null : query);
		HttpURLConnection con = open(proxy, url, headers);
		if (post)
		{
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// The body must be fully written before body() asks for the response code.
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(query.getBytes(StandardCharsets.UTF_8));
			}
		}
		return body(con);
	}

	/**
	 * GETs the page with the parameters in the query, over HTTPS.
	 */
	public static InputStream openStream(ProxySettings proxy, String host, String port, String path, Map<String, String> headers, Map params) throws IOException
	{
		URL url = toUrl("https", host, port, path, toQuery(params));
		return body(open(proxy, url, headers));
	}

	static URL toUrl(String protocol, String host, String port, String path, String query) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append((protocol == null || protocol.isEmpty()) ? "https" : protocol).append("://").append(host);
		if (port != null && !port.isEmpty())
		{
			sb.append(':').append(port);
		}
		sb.append(PathUtil.resolve(path));
		if (query != null && !query.isEmpty())
		{
			sb.append('?').append(query);
		}
		return new URL(sb.toString());
	}

	static String toQuery(Map params)
	{
		StringBuilder sb = new StringBuilder();
		if (params != null)
		{
			for (Object o : params.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				if (sb.length() > 0)
				{
					sb.append('&');
				}
				// Keys and values are URL-encoded as UTF-8 in the map's iteration order. A null
				// value becomes empty, so {a="1 b", c=null} gives "a=1+b&c=".
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	private static HttpURLConnection open(ProxySettings proxy, URL url, Map<String, String> headers) throws IOException
	{
		HttpURLConnection con;
		// The proxy is used only when it is enabled and its host is non-empty. A blank port means
		// 8080, and a non-numeric one throws NumberFormatException.
		if (proxy != null && proxy.isEnabled() && proxy.getHost() != null && !proxy.getHost().isEmpty())
		{
			int port = Integer.parseInt(proxy.getPort() == null || proxy.getPort().isEmpty() ? "8080" : proxy.getPort().trim());
			Proxy.Type type = ProxySettings.SOCKS5_TYPE.equals(proxy.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			con = (HttpURLConnection) url.openConnection(new Proxy(type, new InetSocketAddress(proxy.getHost(), port)));
			String user = proxy.getUserName();
			if (user != null && !user.isEmpty())
			{
				String pwd = proxy.getPassword() == null ? "" : proxy.getPassword();
				// An HTTP proxy gets a Basic Proxy-Authorization header; a SOCKS proxy gets an
				// Authenticator on this connection only.
				if (type == Proxy.Type.HTTP)
				{
					con.setRequestProperty("Proxy-Authorization", "Basic "
						+ Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
				}
				else
				{
					con.setAuthenticator(new Authenticator()
					{
						@Override
						protected PasswordAuthentication getPasswordAuthentication()
						{
							return new PasswordAuthentication(user, pwd.toCharArray());
						}
					});
				}
			}
		}
		else
		{
			con = (HttpURLConnection) url.openConnection();
		}
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		if (headers != null)
		{
			for (Map.Entry<String, String> h : headers.entrySet())
			{
				// Caller headers are set last, so a header with the same name replaces one set
				// above.
				con.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		return con;
	}

	private static InputStream body(HttpURLConnection con) throws IOException
	{
		int status = con.getResponseCode();
		// Any status of 400 or more disconnects and throws with the status, message and URL; lower
		// statuses return the body.
		if (status >= 400)
		{
			con.disconnect();
			throw new IOException("HTTP " + status + " " + con.getResponseMessage() + " from " + con.getURL());
		}
		return con.getInputStream();
	}
}
