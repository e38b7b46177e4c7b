package com.alrero.backupcmd;

/**
 * Extension of HttpClient for connecting to a socks5 proxy server
 */
public final class Socks5HttpClient extends HttpClient
{
    /**
     * Creates a new Socks5HttpClient
     * @param hostName       Proxy hostname
     * @param port           Proxy port number
     * @param userName       Proxy user name
     * @param password       Proxy user password
     * @param timeout        not used, the read timeout is 15 minutes
     * @param proxyHost      not used
     * @param proxyPort      not used
     */
    public Socks5HttpClient(String hostName, String port, String userName, String password, int timeout, String proxyHost, String proxyPort)
    {
        // The timeout argument is replaced by 900000 ms (15 minutes); userName and password are
        // the proxy's.
        super( hostName, port, userName, password, 900000, null, null ); // readTimeout default 15 minutes
    }

    /**
    Gets a socket through the socks5 proxy from the socket pool
    */
    @Override
    protected final synchronized PooledSocket connect(String sCurrentIpIn, String sHostIn, String sPortIn, boolean bHasMultipleIpIn) throws java.net.SocketException
    {
        // Connection type "S5", with the proxy's user name and password passed to the pool.
        PooledSocket oPSocket = socketPool.acquire( sCurrentIpIn, sHostIn, sPortIn, this.host, this.port, this.username, this.password, "S5", bHasMultipleIpIn );
        configureSocket(oPSocket.getSocket());

        return oPSocket;
    }
}
