/*
 * Sends a request over HTTP by resolving the host and then trying its addresses in turn until one
 * answers with a status below 400. open fills in the default host and port, calls resolve to
 * rebuild the shared endpoint list, moves the preferred address to the front and calls send for
 * each endpoint. A failed endpoint is marked and the next one is tried. Subclasses change only the
 * scheme, the proxy and the extra headers, and send and resolve read these on every call.
 */
package com.ixdaria.afc.net;

import com.ixdaria.afc.adt.RequestMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a {@link RequestMessage} to a server over HTTP and returns the response body. The host
 * name is resolved to all its addresses ({@link #getEndpoints()}); a preferred address is tried
 * first, then the others until one answers.
 */
public class HttpConnector
{
    protected final String defaultHost;
    protected final String defaultPort;
    protected final int timeout;
    /**
     * Addresses from the most recent resolve, guarded by this object's lock; callers only ever get
     * copies.
     */
    private final List<Endpoint> endpoints = new ArrayList<Endpoint>();

    /**
     * @param defaultHost host used when open() is given none (may be null)
     * @param defaultPort port used when open() is given none (may be null)
     * @param timeout     connect and read timeout in milliseconds
     */
    public HttpConnector(String defaultHost, String defaultPort, int timeout)
    {
        this.defaultHost = defaultHost;
        this.defaultPort = defaultPort;
        this.timeout = timeout;
    }

    protected String getScheme()
    {
        return "http";
    }

    protected Proxy getProxy()
    {
        return Proxy.NO_PROXY;
    }

    /** Adds headers (such as proxy credentials) before the request is sent. */
    protected void prepare(HttpURLConnection c)
    {
    }

    /** The addresses of the host of the last open(). */
    public synchronized List<Endpoint> getEndpoints()
    {
        return new ArrayList<Endpoint>(endpoints);
    }

    private synchronized List<Endpoint> resolve(String host) throws IOException
    {
        endpoints.clear();
        // Behind a proxy the name is not resolved here: the single endpoint carries the host name
        // as its address, and the proxy resolves it.
        if (getProxy() != Proxy.NO_PROXY)
        {
            endpoints.add(new Endpoint(host, host));
            return new ArrayList<Endpoint>(endpoints);
        }
        // Throws UnknownHostException, which is an IOException, when the name cannot be resolved,
        // so open fails before any attempt is made.
        for (InetAddress a : InetAddress.getAllByName(host))
            endpoints.add(new Endpoint(host, a.getHostAddress()));
        return new ArrayList<Endpoint>(endpoints);
    }

    /**
     * Sends the message to scheme://host:port/path (POST when post is set, else GET with the
     * parameters in the query) and returns the response body.
     */
    public InputStream open(String host, String port, String path, RequestMessage message, String preferredAddress,
        boolean post) throws IOException
    {
        if (host == null)
            host = defaultHost;
        if (port == null)
            port = defaultPort;
        if (host == null)
            throw new IOException("[HttpConnector.open] No host");
        List<Endpoint> list = resolve(host);
        // Moves the matching endpoint to the front: with [A, B, C] and C preferred, index 2 is
        // removed and reinserted at 0, giving [C, A, B]. An address that is not in the list leaves
        // the order unchanged.
        if (preferredAddress != null)
            for (int i = 0; i < list.size(); i++)
                if (preferredAddress.equals(list.get(i).getAddress()))
                    list.add(0, list.remove(i));
        IOException last = null;
        // The first send that returns wins. Any IOException, including an HTTP error status, marks
        // that endpoint failed and falls through to the next one, and only the last exception is
        // rethrown.
        for (Endpoint ep : list)
        {
            try
            {
                return send(ep, host, port, path, message, post);
            }
            catch (IOException e)
            {
                ep.markFailed();
                last = e;
            }
        }
        // An empty list leaves last null, so a generic no-address error is thrown instead.
        throw last != null ? last : new IOException("[HttpConnector.open] " + host + " has no address");
    }

    /** Posts the bytes (a JSON document) as the request body and returns the response body. */
    public InputStream post(String host, String port, String path, final byte[] body) throws IOException
    {
        return open(host, port, path, new RequestMessage()
        {
            public synchronized byte[] toBytes()
            {
                return body;
            }

            public String getContentType()
            {
                return "application/json; charset=UTF-8";
            }
        }, null, true);
    }

    private InputStream send(Endpoint ep, String host, String port, String path, RequestMessage message, boolean post)
        throws IOException
    {
        // Normalises the path: null becomes "/" and "status" becomes "/status".
        String p = path == null ? "/" : path.startsWith("/") ? path : "/" + path;
        // Plain HTTP without a proxy connects to the literal address and brackets IPv6, so "::1"
        // becomes "[::1]". Through a proxy or over TLS the host name stays in the URL: the proxy
        // resolves it, and the TLS host name check compares it against the certificate.
        String target = getProxy() != Proxy.NO_PROXY || !"http".equals(getScheme()) ? host : ep.getAddress().contains(":") ? "[" + ep.getAddress() + "]" : ep.getAddress();
        String query = "";
        // For GET the message bytes, read as UTF-8, are appended unchanged after "?" as the query
        // string.
        if (!post && message != null)
            query = "?" + new String(message.toBytes(), java.nio.charset.StandardCharsets.UTF_8);
        URL url = new URL(getScheme() + "://" + target + (port == null || port.length() == 0 ? "" : ":" + port) + p + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(getProxy());
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        // Carries the real host name and port, since the URL may name only an address.
        c.setRequestProperty("Host", host + (port == null || port.length() == 0 ? "" : ":" + port));
        prepare(c);
        if (post && message != null)
        {
            byte[] body = message.toBytes();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", message.getContentType());
            // Fixed-length streaming sends the body without buffering it and sets Content-Length
            // to its size.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            try
            {
                out.write(body);
            }
            finally
            {
                out.close();
            }
        }
        // getResponseCode performs the request. A status of 400 or above becomes an IOException,
        // which makes open try the next endpoint.
        int code = c.getResponseCode();
        if (code >= 400)
            throw new IOException("[HttpConnector.open] HTTP " + code + " " + c.getResponseMessage() + " from " + url);
        return c.getInputStream();
    }
}
