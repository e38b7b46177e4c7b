/*
 * HttpConnector variant that routes every request through an HTTP proxy. When a user name is set,
 * it adds a Basic Proxy-Authorization header before sending.
 */
package com.ixdaria.afc.net;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** {@link HttpConnector} through an HTTP proxy, with basic proxy authentication when a user is set. */
public class HttpProxyConnector extends HttpConnector
{
    private final Proxy proxy;
    private final String user;
    private final String password;

    public HttpProxyConnector(String proxyHost, String proxyPort, String user, String password, int timeout,
        String defaultHost, String defaultPort)
    {
        super(defaultHost, defaultPort, timeout);
        // A blank or missing proxy port defaults to 8080; a non-numeric one makes Integer.parseInt
        // throw NumberFormatException.
        int port = proxyPort == null || proxyPort.trim().length() == 0 ? 8080 : Integer.parseInt(proxyPort.trim());
        // Left unresolved, so the proxy host name is looked up when a connection is made.
        this.proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, port));
        this.user = user;
        this.password = password;
    }

    protected Proxy getProxy()
    {
        return proxy;
    }

    protected void prepare(HttpURLConnection c)
    {
        if (user != null && user.length() > 0)
        {
            // Basic credentials are the Base64 of "user:password" in UTF-8; a null password counts
            // as empty.
            String token = Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password))
                .getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Proxy-Authorization", "Basic " + token);
        }
    }
}
