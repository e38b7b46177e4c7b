/*
 * Immutable holder of the server, port and credentials an Oracle restore connects with. Every
 * value is returned exactly as passed to the constructor, with no null or range checks.
 */
package com.alrero.backupcmd;

/**
 * How an Oracle restore logs in to the database server.
 */
public class OracleLogin
{
    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    public OracleLogin(String host, int port, String userName, String password)
    {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }
}
