package com.alrero.backupcmd;

/**
 * Extension of HttpClient for connecting to a socks4 proxy server
 */
public final class Socks4HttpClient extends HttpClient
{
    /**
     * Creates a new Socks4HttpClient
     * @param hostName       Proxy hostname
     * @param port           Proxy port number
     * @param timeout        not used, the read timeout is 15 minutes
     * @param proxyHost      not used
     * @param proxyPort      not used
     */
    public Socks4HttpClient(String hostName, String port, int timeout, String proxyHost, String proxyPort)
    {
        // The timeout argument is replaced by 900000 ms (15 minutes); no credentials are kept, so
        // no Authorization header is sent.
        super( hostName, port, null, null, 900000, null, null ); // readTimeout default 15 minutes
    }

    /**
    Gets a socket through the socks4 proxy from the socket pool
    */
    @Override
    protected final synchronized PooledSocket connect(String sCurrentIpIn, String sHostIn, String sPortIn, boolean bHasMultipleIpIn) throws java.net.SocketException
    {
        // Connection type "S4", with empty user name and password.
        PooledSocket oPSocket = socketPool.acquire( sCurrentIpIn, sHostIn, sPortIn, this.host, this.port, "", "", "S4", bHasMultipleIpIn );
        configureSocket(oPSocket.getSocket());

        return oPSocket;
    }
}
