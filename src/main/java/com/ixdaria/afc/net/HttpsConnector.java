/*
 * HttpConnector with the https scheme; send keeps the host name in TLS URLs, so every attempt
 * targets the name rather than the resolved address.
 */
package com.ixdaria.afc.net;

/** {@link HttpConnector} over TLS (the JVM's trust store checks the server). */
public class HttpsConnector extends HttpConnector
{
    public HttpsConnector(String defaultHost, String defaultPort, int timeout)
    {
        super(defaultHost, defaultPort, timeout);
    }

    protected String getScheme()
    {
        return "https";
    }
}
