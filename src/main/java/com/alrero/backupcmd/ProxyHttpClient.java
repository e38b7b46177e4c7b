package com.alrero.backupcmd;

/**
 * Extension of HttpClient for connecting through an HTTP proxy server
 */
public final class ProxyHttpClient extends HttpClient
{
        /**
        * Creates a new ProxyHttpClient
        * @param hostName       Proxy hostname
        * @param port           Proxy port number
        * @param userName       Proxy user name
        * @param password       Proxy user password
        * @param timeout        not used, the read timeout is 15 minutes
        * @param proxyUserName  not used
        * @param proxyPassWord  not used
        */
        public ProxyHttpClient(String hostName, String port, String userName, String password, int timeout, String proxyUserName, String proxyPassWord)
        {
                // The timeout argument is replaced by 900000 ms (15 minutes); userName and
                // password are the proxy's and are kept in username/password.
                super(hostName, port, userName, password, 900000, null, null ); // readTimeout default 15 minutes

                this.useProxy = true;
        }

        /**
        Gets a socket through the HTTP proxy from the socket pool
        */
        @Override
        protected final synchronized PooledSocket connect(String sCurrentIpIn, String sHostIn, String sPortIn, boolean bHasMultipleIpIn) throws java.net.SocketException
        {
            // Passes the proxy address and credentials, with connection type "P", to the shared
            // pool.
            PooledSocket oPSocket = socketPool.acquire( sCurrentIpIn, sHostIn, sPortIn, this.host, this.port, this.username, this.password, "P", bHasMultipleIpIn );
            configureSocket(oPSocket.getSocket());

            return oPSocket;
        }
}
