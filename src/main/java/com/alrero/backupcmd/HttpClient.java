/*
 * Sends HTTP/1.1 POST requests over sockets from a shared static SocketPool and returns the
 * response body as a stream. Every public post method funnels into doPost: form maps are URL
 * encoded into bytes, wrapped in a PostBody, and written after a hand-built header. doPost
 * resolves the host through a per-instance list of IpAlias entries. When a reused pooled socket
 * fails it reconnects, and otherwise it walks the alias's other IPs before rethrowing. The
 * response header is read byte by byte, its cookies replace the cookies list, and its length,
 * chunking and keep-alive flags are passed to KeepAliveStream.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringSplitter;

/**
 * HTTP client that sends POST requests over pooled sockets.
 */
public class HttpClient
     implements HttpTransport
{
    /**
     * Static, so every client and subclass in the process draws sockets from and returns them to
     * one pool. Subclasses choose their connection mode through the arguments they pass to
     * acquire.
     */
    protected static final SocketPool socketPool = new SocketPool();

    /**
     * The public constructors leave this empty, while the proxy subclasses store the proxy host
     * here. doPost uses a blank host to decide that an unresolvable target host is an error.
     */
    protected String host;
    protected String port;
    /**
     * When username is non-blank, username and password become a Basic credential sent on every
     * request. ProxyHttpClient and Socks5HttpClient also pass them to the pool.
     */
    protected String username;
    protected String password;
    private String proxyUsername;
    private String proxyPassword;
    protected boolean useProxy = false;
    /**
     * configureSocket applies this as SO_TIMEOUT on each socket, so it bounds each blocking read
     * rather than the whole request.
     */
    private int timeout = 300000; // 300,000 ms = 300 seconds = 5 minutes

    /**
     * Holds Cookie objects from the most recent response only, because parseCookies clears the
     * list first. getCookies returns this same list, not a copy.
     */
    private ArrayList cookies = new ArrayList(10);
    /**
     * Per-instance list of IpAlias entries, guarded by synchronizing on the list itself. Entries
     * are added on first use of a hostname and are not removed anywhere in this class.
     */
    private ArrayList ipAliases = new ArrayList(10);
    /**
     * Starts as an empty array, not null, so getPublicKeys returns an empty array until
     * setPublicKeys is called.
     */
    private PublicKey[] publicKeys = new PublicKey[0];

    /**
     * Runs once when the class is loaded and sets process-wide system and security properties, so
     * these values affect the whole JVM, not just this client.
     */
    static
    {
        // connect timeout 3 minutes, read timeout 15 minutes
        System.setProperty("sun.net.client.defaultConnectTimeout", "180000");
        System.setProperty("sun.net.client.defaultReadTimeout", "900000");

        // cache successful DNS lookups for 3 hours
        Security.setProperty("sun.net.inetaddr.ttl", "10800");
        Security.setProperty("networkaddress.cache.ttl","10800");

        // cache failed DNS lookups for 60 seconds
        Security.setProperty("sun.net.inetaddr.negative.ttl", "60");
        Security.setProperty("networkaddress.cache.negative.ttl","60");
    }

    /**
     * Creates a new HttpClient
     */
    public HttpClient()
    {
        // Delegates with a 300000 ms (five minute) socket timeout and no host or port.
        this(null, null, 300000);
    }

    public HttpClient(String hostName, String port, int timeout)
    {
        // The client gets an empty host and port "0" whatever is passed in; only the timeout is
        // kept.
        this("", "0", null, null, timeout, null, null);
    }

    /**
     * Creates a new HttpClient with the given host, port, credentials and socket timeout.
     */
    protected HttpClient(String hostName, String port, String user, String pass, int timeout, String proxyUserName, String proxyPassWord)
    {
        // Fields are stored as given, without trimming or null checks. Later code treats null and
        // blank strings alike.
        host = hostName;
        this.port = port;
        username = user;
        password = pass;
        this.timeout = timeout;
        this.proxyUsername = proxyUserName;
        this.proxyPassword = proxyPassWord;
    }

    /**
     * Returns the list of cookies from the last POST
     */
    public final List getCookies()
    {
        // This is the same list that the next response clears and refills, so a caller holding it
        // sees it change.
        return cookies;
    }

    /**
    Do a HTTP POST request to the given url, keeping its query in the path
    @param sUrl url to post
    @param oParamMapIn not sent
    @return InputStream of the response
    @throws IOException
    */
    public final InputStream postUrl(String sUrl, HashMap oParamMapIn) throws IOException {
        HashMap oParamMap = null;
        URL oURL = new URL(sUrl);
        String sHost = oURL.getHost();
        int iPort = oURL.getPort();
        String sPort = (iPort == -1)? getDefaultPort() : Integer.toString(iPort);
        String sPath = oURL.getPath();
        String sQuery = oURL.getQuery();

        if ( sQuery != null && ! "".equals(sQuery) )
        {
            sPath = sPath + "?" + sQuery;
        }

        // oParamMap is null here, so postEncodedForm sends a zero-length body.
        return postEncodedForm(sHost, sPort, sPath, oParamMap, null);
    }

    public final InputStream postForm(String sHost, String sPort, String sPath, HashMap oMapIn)
        throws IOException
    {
        // No cookie string is passed, so doPost writes no Cookie header.
        return postEncodedForm(sHost, sPort, sPath, oMapIn, null);
    }

    /**
     * Posts the URL encoded form parameters together with the URL encoded cookies.
     */
    public final InputStream postFormWithCookies(String sHost, String sPort, String sPath, HashMap oMapIn, Hashtable oCookieMapIn)
        throws IOException
    {
        String sCookies;

        // A null table gives no Cookie header. An empty table also ends up as an empty string,
        // which doPost likewise treats as no cookies.
        if ( oCookieMapIn == null )
        {
            sCookies = "";
        }
        else
        {
            // UrlEncode the cookie key/values.
            StringBuffer oEncodedCookie = new StringBuffer(256);
            Enumeration oEnum = oCookieMapIn.keys();
            while (oEnum.hasMoreElements())
            {
                String sKey = (String) oEnum.nextElement();
                String sVal = (String) oCookieMapIn.get(sKey);
                // Each pair is URL encoded and followed by ';'. For example, {a=1, b=2} becomes
                // a=1;b=2 after the trailing ';' is removed. The order follows Hashtable
                // enumeration, not insertion order.
                oEncodedCookie.append( BackupUtil.urlEncode(sKey) ).append( "=" ).append( BackupUtil.urlEncode(sVal) ).append( ";");
            }

            // Remove the trailing ";"
            if ( oEncodedCookie.length() > 0 )
            {
                // The length check stops an empty table from setting a negative length.
                oEncodedCookie.setLength( oEncodedCookie.length() - 1 );
            }

            sCookies = oEncodedCookie.toString();
        }

        return postEncodedForm(sHost, sPort, sPath, oMapIn, sCookies);
    }

    /**
     * URL encodes the parameters as the body of the POST.
     */
    private InputStream postEncodedForm(String sHost, String sPort, String sPath, HashMap oParamMap, String sCookies)
        throws IOException
    {
        String sUrlEncodedForm;
        StringBuffer oEncodedForm = new StringBuffer(256);

        // Null and empty maps both give an empty form, which still goes out as a POST with
        // Content-length 0.
        if (oParamMap == null)
        {
            sUrlEncodedForm = "";
        }
        else if (oParamMap.isEmpty())
        {
            sUrlEncodedForm = "";
        }
        else
        {
            Iterator itParam = oParamMap.keySet().iterator();
            int iCount = 0;
            while (itParam.hasNext())
            {
                // The '&' goes before every pair except the first, so {x=1, y=2} becomes x=1&y=2.
                // The pair order follows HashMap iteration, which is not fixed.
                if (iCount != 0)
                {
                    oEncodedForm.append("&");
                }

                Object oKey = itParam.next();
                Object oVal = oParamMap.get(oKey);

                // Keys and values pass through toString, so non-string values are accepted. A null
                // key or value makes toString throw NullPointerException.
                oEncodedForm.append(BackupUtil.urlEncode(oKey.toString())).append("=").append(BackupUtil.urlEncode(oVal.toString()));
                iCount++;
            }

            sUrlEncodedForm = oEncodedForm.toString();
        }

        // getBytes turns the form into body bytes using the platform default charset.
        return postBytesWithCookies(sHost, sPort, sPath, sUrlEncodedForm.getBytes(), sCookies);
    }

    public final InputStream postBytes(String sHost, String sPort, String sPath, byte[] oPostDataIn) throws IOException {
        return postBytesWithCookies(sHost, sPort, sPath, oPostDataIn, null);
    }

    private InputStream postBytesWithCookies(String sHost, String sPort, String sPath, byte[] oPostDataIn, String sCookies) throws IOException {
        // BytePostBody supplies both the length and the bytes that doPost writes after the header.
        return doPost(sHost, sPort, sPath, new BytePostBody(this, oPostDataIn), sCookies);
    }

    /**
    Sends the POST request and returns the response body stream.
    Retries with a new socket or another IP of the host on failure.
    */
    private InputStream doPost(String sHost, String sPort, String sPath, PostBody oBody, String sCookies) throws IOException {
        if ( bDebugEnabled )
        {
            System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] sHost=" + sHost + " sPort=" + sPort + " sPath=" + sPath + " sCookieMap=" + sCookies);
        }

        // These are declared outside the loop so that the catch block can close whatever was
        // opened and decide how to retry.
        Socket   oSocket    = null;
        PooledSocket   oPooledSocket    = null;

        InputStream  oIS = null;
        OutputStream oOS = null;
        IpAlias oIpAlias = null;

        // IPs that have already been tried
        ArrayList oIpsUsedMap = new ArrayList(8);

        // An IP literal is used as is and gets no IpAlias, so it has no other address to fail over
        // to.
        String sCurrentIp = null;

        if (isIpAddress(sHost)) sCurrentIp = sHost;
        else
        {
            // find the matching IpAlias for the hostname sHost
            oIpAlias = findIpAlias(sHost);

            // resolve the hostname when it has no IpAlias yet
            if (oIpAlias == null)
            {
                if ( bDebugEnabled || HttpClient.debugEnabled2 ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Get New IPAlias.");
                try
                {
                    // addIpAlias builds the alias and can throw UnknownHostException; findIpAlias
                    // then fetches it back from the list.
                    addIpAlias(sHost);
                    oIpAlias = findIpAlias(sHost);
                    sCurrentIp = oIpAlias.getIp(false);
                }
                catch(UnknownHostException e)
                {
                    // an unknown host is only an error when no host is configured
                    if ( this.host == null || "".equals(host.trim()) ) throw new UnknownHostException(sHost);
                    else sCurrentIp = sHost;
                }
            }
            else
            {
                sCurrentIp = oIpAlias.getIp(false);
            }
        }

        // The first IP is recorded here so that the fail-over loop below never returns to it.
        oIpsUsedMap.add(sCurrentIp);

        // true when the host has more than one IP or is not resolved through an IpAlias
        boolean bHasMultipleIp = oIpAlias == null ? true : oIpAlias.getIpCount() > 1;

        // sCurrentIp changes only in the catch block, which throws instead of letting it become
        // null. The loop therefore ends by returning the stream or by throwing.
        while (sCurrentIp != null)
        {
            if ( HttpClient.debugEnabled2 || bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] sIP=" + sCurrentIp);

            try
            {
                String sScheme = getScheme();
                String sURL = sScheme + sHost + ":" + sPort + sPath;

                // This IOException is thrown inside the try, so the same catch and retry logic
                // handles it as it would a network failure.
                if ( sURL.indexOf(" ") != -1 )
                {
                    throw new IOException( "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] sURL='" + sURL + "' cannot contain space characters." );
                }

                // connect or reuse a connection from the socket pool
                oPooledSocket = connect(sCurrentIp, sHost, sPort, bHasMultipleIp);
                oSocket = oPooledSocket.getSocket();

                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Connected. Socket Info: " + oSocket.toString());

                // Header and body are buffered and reach the socket in 32768-byte writes or at the
                // flush below.
                oOS = new BufferedOutputStream(oSocket.getOutputStream(), 32768);

                PostLogger oPostLogger = null;
                // Unless skipPostLog is set, a PostLogger is started on the output stream with the
                // client timeout. The finally below stops it even when writing fails.
                if ( !HttpClient.skipPostLog ) oPostLogger = PostLogger.start( oOS, getLogTag(), timeout );

                try
                {
                    // The Content-length comes from the body object, so it must equal the number
                    // of bytes writeTo emits for the server to find the end of the body.
                    int iContentLength      = oBody.getLength();
                    String sCustomCookies   = sCookies;
                    boolean bKeepAlive      = true;
                    String sHostName        = sHost;
                    String sPortNo          = sPort;
                    String sUrlPath         = sURL;

                    boolean bNoUsername         = ( this.username == null || "".equals(this.username.trim()) );
                    boolean bNoProxyUsername    = ( this.proxyUsername == null || "".equals(this.proxyUsername.trim()) );

                    String sAuthentication = null;
                    String sProxyAuthentication = null;

                    // The credential string is built as user:password and encoded with ByteCodec.
                    // A blank username skips it even when a password is set.
                    if ( !bNoUsername )
                    {
                        String sLogin = this.username + ":" + this.password;
                        sAuthentication = "Basic " + ByteCodec.encode( sLogin.getBytes() );
                    }

                    if ( !bNoProxyUsername )
                    {
                        String sLogin = this.proxyUsername + ":" + this.proxyPassword;
                        sProxyAuthentication = "Basic " + ByteCodec.encode( sLogin.getBytes() );
                    }

                    String sMethod = "POST " + sUrlPath + " HTTP/1.1" + "\r\n";
                    String sBuffer = null;

                    if ( this.useProxy )
                    {
                        sBuffer = sMethod +
                                  "User-Agent: " + HttpClient.userAgent + "\r\n" +
                                  ( bNoUsername ? "" : "Proxy-Authorization: " + sAuthentication + "\r\n" ) +
                                  "Pragma: no-cache\r\n";
                    }
                    else
                    {
                        sBuffer = sMethod + "User-Agent: " + HttpClient.userAgent + "\r\n";
                    }

                    // Connection and Proxy-Connection both request keep-alive. Host carries the
                    // port even when it is the default one.
                    sBuffer +=
                              "Content-type: application/x-www-form-urlencoded; charset=UTF8" + "\r\n" +
                              "Content-length: " + Integer.toString( iContentLength ) + "\r\n" +
                              ( bNoProxyUsername? "" : "Authorization: " + sProxyAuthentication + "\r\n" ) +
                              "Accept: * /*\r\n" +
                              "Accept-Language: en-us\r\n" +
                              "Connection: Keep-Alive\r\n" +
                              "Proxy-Connection: Keep-Alive\r\n" +
                              "Host: " + sHostName + ":" + sPortNo + "\r\n";

                    // send cookie request using the format "A=b"
                    if ( sCustomCookies != null && !"".equals(sCustomCookies) )
                    {
                        sBuffer += "Cookie: " + sCustomCookies + "\r\n";
                    }

                    // close header with newline newline
                    sBuffer += "\r\n";

                    if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Start posting data ...");

                    // The header is encoded with the platform default charset and written ahead of
                    // the body on the same buffered stream.
                    oOS.write( sBuffer.getBytes() );

                    oBody.writeTo( oOS );
                    // Without this flush, the last buffered bytes of the body could stay in the
                    // buffer while the code below waits for the response.
                    oOS.flush();
                }
                finally
                {
                    if ( oPostLogger != null ) oPostLogger.stop( oOS );
                }

                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Finished posting data ...");

                // read response from http server
                oIS = oSocket.getInputStream();
                oIS = new BufferedInputStream(oIS, 32768);
                // KeepAliveStream is given the socket and both streams so that it can close them.
                // The settings made below tell it where the body ends, and it is what the caller
                // receives.
                oIS = new KeepAliveStream(oSocket, oIS, oOS);

                if ( bDebugEnabled )System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Start reading HTTP header ...");

                // readHeaders returns null if the stream ends before the blank line. parseCookies
                // tolerates null, and checkStatus then throws HttpHeaderException, which reaches
                // the catch as an IOException.
                String[] asHeaders = readHeaders( oIS );

                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Finished reading HTTP header ...");

                // Cookies are parsed before the status check, so even a rejected response replaces
                // the cookie list.
                parseCookies(asHeaders);
                checkStatus(asHeaders);

                // A 302 passes checkStatus but is turned into a RedirectException carrying the
                // Location value. Being an IOException, it goes through the catch below. A 302
                // without a Location line falls through and is returned like a 200.
                if ( "HTTP/1.0 302 Found".equalsIgnoreCase(asHeaders[0]) || "HTTP/1.1 302 Found".equalsIgnoreCase(asHeaders[0]) )
                {
                    for (int i = 0; i < asHeaders.length; i++)
                    {
                        if ( asHeaders[i].startsWith("Location:") )
                        {
                            String sRedirect = asHeaders[i].substring("Location:".length()).trim();
                            throw new RedirectException(sRedirect);
                        }
                    }
                }

                // A missing Content-Length header gives -1, and Content-Length: 512 gives 512.
                int iContentLength = getContentLength(asHeaders);
                boolean bKeepAlive = isKeepAlive(asHeaders);
                boolean bChunked = isChunked(asHeaders);

                // Only when there is no Content-Length is the chunked flag passed on. A declared
                // length always wins over a chunked header.
                if ( iContentLength < 0 )
                {
                    // we need to know when content ends so that socket can be reused
                    ((KeepAliveStream) oIS).setChunked( bChunked );
                }
                else
                {
                    ((KeepAliveStream) oIS).setChunked( false );
                }

                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] KeepAlive: " + bKeepAlive + " Chunked: " + bChunked + " ContentLength: " + iContentLength);

                // pass content length to KeepAliveStream
                ((KeepAliveStream) oIS).setContentLength( iContentLength );

                // pass keep alive status to KeepAliveStream
                ((KeepAliveStream) oIS).setKeepAlive( bKeepAlive );

                // the server will not keep the connection alive
                if ( !bKeepAlive )
                {
                    // When the server asks to close, the socket is handed back to the pool with
                    // false at once, while the caller still reads from the returned stream.
                    socketPool.release( oSocket, false );
                }

                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Return InputStream to calling program." + " SocketLength: " + ((KeepAliveStream) oIS).getSocketLength());
                return oIS;
            }
            catch (IOException e)
            {
                // Failures in connecting, writing, reading headers, redirects and rejected status
                // lines all land here.
                if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".dopost][" + oBody.getTypeCode() + "][IOException] " + e.getMessage());

                // close the streams and the socket
                if ( oIS instanceof KeepAliveStream )
                {
                    ((KeepAliveStream) oIS).cleanup();
                }
                else
                {
                    // If KeepAliveStream was never created, the raw socket and streams are closed
                    // directly; otherwise its cleanup method closes them.
                    KeepAliveStream.closeAll(oSocket, oIS, oOS);
                }

                // The socket is handed back with true however the streams were closed. oSocket may
                // still be null when connect itself failed.
                socketPool.release(oSocket, true);

                // a reused socket failed, try again with a new one
                if( oPooledSocket != null && !oPooledSocket.isNew() )
                {
                    // Clearing oPooledSocket while leaving sCurrentIp unchanged makes the loop
                    // connect again to the same IP. If that connect gives a new socket that also
                    // fails, the branches below run instead.
                    oPooledSocket = null;
                    if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Try again using new socket. Error=" + e.getMessage());
                }
                else if ( oIpAlias != null )
                {
                    // pick an IP that has not been tried yet
                    do
                    {
                        // The alias is first asked with true; if that returns the IP that just
                        // failed, nextIp is used instead. The do-while repeats until it reaches an
                        // IP not yet in oIpsUsedMap, or null, so no address is tried twice in one
                        // call.
                        String sReloadedIp = oIpAlias.getIp(true);

                        if ( !sCurrentIp.equals(sReloadedIp) )
                        {
                            sCurrentIp = sReloadedIp;
                        }
                        else
                        {
                            sCurrentIp = oIpAlias.nextIp();
                        }
                    }
                    while ( sCurrentIp != null && oIpsUsedMap.contains(sCurrentIp) );

                    // try again with the next IP
                    if ( sCurrentIp != null )
                    {
                        oIpsUsedMap.add(sCurrentIp);
                        if ( HttpClient.debugEnabled2 || bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Try again with another IP " + sCurrentIp + " because of " + e.getMessage());
                    }
                    // all IPs have been tried
                    else
                    {
                        // All IPs have now failed, so the alias is reset before the last error is
                        // rethrown.
                        oIpAlias.reset();

                        if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Error='" + e.getMessage() + "'");

                        throw e;
                    }
                }
                else
                {
                    // Without an alias the target is an IP literal or a name that could not be
                    // resolved, so there is no other address to try.
                    if ( bDebugEnabled ) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[" + getLogTag() + ".doPost][" + oBody.getTypeCode() + "] Error='" + e.getMessage() + "'");

                    throw e;
                }
            }
        }

        // This is reached only if the first IP was null: the loop body never runs and null is
        // returned.
        return oIS;
    }

    /**
     * Posts the content of a BinaryPropertyFile.
     */
    public final InputStream postStream(String sHost, String sPort, String sPath, BinaryPropertyFile oInputFile, String sCookies)
        throws IOException
    {
        // StreamPostBody takes both its length and its bytes from the file, so the file is
        // serialized straight onto the socket after the header.
        return doPost(sHost, sPort, sPath, new StreamPostBody(this, oInputFile), sCookies);
    }

    private String getLogTag()
    {
        // the hash code tells HTTP objects apart when debugging
        return "Http" + ( bDebugEnabled? "@" + Integer.toHexString( hashCode() ) : "" );
    }

    /**
    Returns the current thread's name and id for log lines
    */
    protected static String getThreadTag()
    {
        Thread oThread = Thread.currentThread();
        // For example, a thread named worker-3 with id 42 gives worker-3@42.
        return oThread.getName() + "@" + oThread.getId();
    }


    /**
     * Stores the array reference as given; getPublicKeys returns that same array.
     */
    public final void setPublicKeys( PublicKey[] oPublicKeysIn ) { publicKeys = oPublicKeysIn; }

    /**
    Overridden by subclasses
    */
    protected String getScheme()
    {
        return "http://";
    }

    /**
    Overridden by subclasses
    */
    protected String getDefaultPort()
    {
        return "80";
    }

    /**
    Gets a direct socket from the socket pool; overridden by subclasses
    */
    protected synchronized PooledSocket connect(String sCurrentIpIn, String sHostIn, String sPortIn, boolean bHasMultipleIpIn) throws SocketException {
        // The base client requests a direct connection: empty proxy host, port and credentials,
        // and mode N. Because the method is synchronized on the client, concurrent posts through
        // one client acquire sockets one at a time.
        PooledSocket oPooledSocket = socketPool.acquire( sCurrentIpIn, sHostIn, sPortIn, "", "", "", "", "N", bHasMultipleIpIn );
        configureSocket(oPooledSocket.getSocket());
        return oPooledSocket;
    }

    protected final void configureSocket(Socket oSocket) throws SocketException
    {
        // This runs on reused pooled sockets as well as new ones, so every acquire reapplies this
        // client's timeout. The 32768-byte buffers match the stream buffers in doPost.
        oSocket.setSoTimeout( timeout );

        oSocket.setReceiveBufferSize(32768);
        oSocket.setSendBufferSize(32768);
    }

    // reads up to the empty line that ends the HTTP header, null at end of stream
    private static String[] readHeaders(InputStream oIS) throws IOException
    {
        // Reads one byte at a time so that no body bytes are consumed past the header's end; each
        // byte becomes one char.
        StringBuffer oHeaders = new StringBuffer(1024);
        char cPreviousChar1 = 0;
        char cPreviousChar2 = 0;
        char cPreviousChar3 = 0;

        try
        {
            while (true)
            {
                int iReadChar = oIS.read();

                // If the stream ends before the blank line, null is returned instead of a partial
                // header.
                if ( iReadChar == -1 )
                    return null;

                char cCurrentChar = (char) iReadChar;

                // Append first, in case this newline is on a buffer boundary
                oHeaders.append( cCurrentChar );

                // The last four characters must be CR LF CR LF. For example, after HTTP/1.1 200 OK
                // CR LF CR LF the loop stops on the final LF, which has already been appended.
                if ( cPreviousChar3 == '\r' &&
                     cPreviousChar2 == '\n' &&
                     cPreviousChar1 == '\r' &&
                     cCurrentChar == '\n'
                   )
                    break;

                cPreviousChar3 = cPreviousChar2;
                cPreviousChar2 = cPreviousChar1;
                cPreviousChar1 = cCurrentChar;
            }

            // The text is split on CRLF, so element 0 is the status line that checkStatus and the
            // 302 test compare.
            String[] asHeader = StringSplitter.split(oHeaders.toString(), "\r\n");
            return asHeader;
        }
        finally
        {
            if(debugEnabled) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[readHttpHeader] End Read Header");
        }
    }

    private static boolean isKeepAlive(String[] asHeaders)
    {
        for (int i = 0; i < asHeaders.length; i++)
        {
            if(debugEnabled) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[isKeepAlive]: " + asHeaders[i]);
            // Only the exact lines Connection: close or Proxy-Connection: close, in any case, turn
            // keep-alive off. Anything else, including a missing header, leaves it on.
            if ( "Connection: close".equalsIgnoreCase(asHeaders[i]) ||
                 "Proxy-Connection: close".equalsIgnoreCase(asHeaders[i])
               )
            {
                if(debugEnabled) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[isKeepAlive]: Die");
                return false;
            }
        }

        return true;
    }

    private static boolean isChunked(String[] asHeaders)
    {
        // Only the exact line Transfer-Encoding: chunked, in any case, counts. Other spellings or
        // added values count as not chunked.
        for (int i = 0; asHeaders != null && i < asHeaders.length; i++)
        {
            if ( "Transfer-Encoding: chunked".equalsIgnoreCase(asHeaders[i]) )
            {
                return true;
            }
        }

        return false;
    }

    private static void checkStatus( String[] asHeaders)
        throws HttpHeaderException
    {
        // A null array means readHeaders hit the end of the stream before the header ended.
        if (asHeaders == null)
        {
            throw new HttpHeaderException( getThreadTag() + "[Err] The HTTP header is null." );
        }

        // only 200 OK and 302 Found are accepted
        if ( !"HTTP/1.1 200 OK".equalsIgnoreCase(asHeaders[0]) &&
             !"HTTP/1.0 200 OK".equalsIgnoreCase(asHeaders[0]) &&
             !"HTTP/1.0 302 Found".equalsIgnoreCase(asHeaders[0]) &&
             !"HTTP/1.1 302 Found".equalsIgnoreCase(asHeaders[0])
           )
        {
            // Even if it is an error message, print all lines of header
            // for internal diagnostic purposes
            StringBuffer oErrBuf = new StringBuffer(256);
            // Only the exact status lines HTTP/1.0 or HTTP/1.1 with 200 OK or 302 Found pass, in
            // any case. For example, HTTP/1.1 204 No Content is rejected, and every header line
            // goes into the message.
            oErrBuf.append( getThreadTag() ).append( "[Err] HTTP headers returned are '" ).append( asHeaders[0] ).append( "'" );
            for (int i = 1; i < asHeaders.length; i++)
            {
                // wrap every header line with single quote
                oErrBuf.append(", '").append( asHeaders[i] ).append( "'" );
            }

            // invalid HTTP headers.  generate an exception for the caller
            throw new HttpHeaderException(oErrBuf.toString());
        }
    }


    private static int getContentLength(String[] asHeaders)
    {
        for (int i = 0; asHeaders != null && i < asHeaders.length; i++)
        {
            int iPos;
            // The match is case-sensitive and may occur anywhere in the line. The value starts 16
            // characters after it, the length of Content-Length: plus its space, so
            // Content-Length: 512 gives 512.
            if ( (iPos = asHeaders[i].indexOf("Content-Length: ") ) >= 0)
            {
                // value after "Content-Length: "
                String sContentLen = asHeaders[i].substring(iPos + 16, asHeaders[i].length());
                return Integer.parseInt(sContentLen.trim());
            }
        }

        return -1;
    }

    private void parseCookies(String[] asHeaders)
    {
        // The list is cleared first, so a response without Set-Cookie leaves it empty.
        cookies.clear();
        String sStartWith = "Set-Cookie".toLowerCase(Locale.US);

        // simple cookie parser: "Set-Cookie: name=value; expires=...; path=...; domain=...; secure"
        for (int i = 0; asHeaders != null && i < asHeaders.length; i++)
        {
            String sHeaderCase = asHeaders[i];
            String sHeader = asHeaders[i].toLowerCase(Locale.US);

            if ( sHeader.startsWith(sStartWith) )
            {
                if(debugEnabled) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[Http.parseCookie] Found '" + sHeaderCase + "'");

                // Skips set-cookie and its colon (10 + 1 characters). The rest is split on
                // semicolons, and the first token, the name=value pair, is kept whole as the
                // cookie name.
                String sSetCookie = sHeaderCase.substring(sStartWith.length() + 1);	//+1 for ":"
                String asTokens[] = StringSplitter.split(sSetCookie, ";");
                String sName = asTokens[0];
                String sExp = "";
                String sPath = "";
                String sDomain = "";
                boolean isSecure = false;
                for (int j = 1; j < asTokens.length; j++)
                {
                    // Only secure, expires, domain and path are recognised; other attributes are
                    // ignored. A token whose '=' is at position 0 is skipped.
                    if ( "secure".equalsIgnoreCase(asTokens[j].toLowerCase(Locale.US)) )
                    {
                        isSecure = true;
                        continue;
                    }

                    if ( asTokens[j].indexOf('=') > 0 )
                    {
                        String[] asMapTokens = StringSplitter.split(asTokens[j], "=");
                        if ( "expires".equalsIgnoreCase(asMapTokens[0].toLowerCase(Locale.US).trim()) )
                        {
                            sExp = asMapTokens[1];
                        }
                        else if ( "domain".equalsIgnoreCase(asMapTokens[0].toLowerCase(Locale.US).trim()))
                        {
                            sDomain = asMapTokens[1];
                        }
                        else if ( "path".equalsIgnoreCase(asMapTokens[0].toLowerCase(Locale.US).trim()))
                        {
                            sPath = asMapTokens[1];
                        }
                    }
                }
                if(debugEnabled) System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "[Http.parseCookie] Map='" + sName + "'");

                // Each Set-Cookie line gives one Cookie, with empty strings for any attributes it
                // did not carry.
                Cookie oCookie = new Cookie(sName, sExp, sPath, sDomain, isSecure);
                cookies.add(oCookie);
            }
        }
    }

    // true if the address is written as four numbers from 0 to 255 separated by dots
    private static boolean isIpAddress(String sAddress)
    {
        if (sAddress ==null) return false;

        String asToken[] = StringSplitter.split(sAddress, ".");
        if(asToken != null && asToken.length == 4)
        {
            for (int i = 0; i < asToken.length; i++)
            {
                try
                {
                    String sByte = asToken[i];
                    int iValue = Integer.parseInt(sByte);

                    if (iValue< 0  || iValue>255)  return false;
                }
                catch(NumberFormatException ne)
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private IpAlias findIpAlias(String sHostname)
    {
        // A null hostname is logged and treated as not found.
        if (sHostname == null)
        {
            System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "Hostname is null");
            return null;
        }

        // A linear search under the list lock, matching the hostname exactly and case-sensitively;
        // the first match is returned.
        synchronized(ipAliases)
        {
            for (Iterator it = ipAliases.iterator(); it.hasNext();)
            {
                IpAlias ipa = (IpAlias) it.next();
                if ( debugEnabled2 || debugEnabled )
                {
                    System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "sHostname: " + sHostname);
                    System.out.println(LogHelper.getLogPrefix() + getThreadTag() + "ipa.getHostname(): " + ipa.getHostname());
                }

                if ( sHostname.equals(ipa.getHostname()) )
                    return ipa;
            }
        }

        return null;
    }

    public final PublicKey[] getPublicKeys()
    {
        return publicKeys;
    }

    private void addIpAlias(String sHostnameIn) throws UnknownHostException
    {
        // Adds the entry without looking for an existing one; doPost calls this only after
        // findIpAlias found none. A null name adds nothing.
        if ( sHostnameIn != null )
        {
            synchronized(ipAliases) { ipAliases.add( new IpAlias(sHostnameIn) ); }
        }
    }

    /**
     * Sets the cause of an exception by reflection, ignoring any failure.
     */
    static void initCause(Exception oException, Exception oCause)
    {
        // Looks up initCause by reflection on the exception's runtime class and calls it with the
        // cause. Any failure, such as a cause that is already set, is swallowed.
        Class[] aoParamTypes = { Throwable.class };
        try
        {
            oException.getClass().getMethod("initCause", aoParamTypes).invoke(oException, oCause);
        }
        catch (Throwable t)
        {
            // the cause cannot be set, leave the exception as it is
        }
    }
}
