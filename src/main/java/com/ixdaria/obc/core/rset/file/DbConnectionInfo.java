/*
 * Carries the host, port, account, password and database name of a database restore target as
 * immutable values; nothing checks the port range or null strings.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * How to reach the database server a restore loads a database into.
 */
public class DbConnectionInfo
{
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String databaseName;

    public DbConnectionInfo(String host, int port, String user, String password, String databaseName)
    {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.databaseName = databaseName;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    /**
     * Returned as stored, in plain text.
     */
    public String getPassword()
    {
        return password;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }
}
