/*
 * Proxy connector with the https scheme, so requests tunnel through the HTTP proxy to the host
 * name, carrying the proxy credentials from the parent class.
 */
package com.ixdaria.afc.net;

/** {@link HttpProxyConnector} over TLS. */
public class HttpsProxyConnector extends HttpProxyConnector
{
    public HttpsProxyConnector(String proxyHost, String proxyPort, String user, String password, int timeout,
        String defaultHost, String defaultPort)
    {
        super(proxyHost, proxyPort, user, password, timeout, defaultHost, defaultPort);
    }

    protected String getScheme()
    {
        return "https";
    }
}
