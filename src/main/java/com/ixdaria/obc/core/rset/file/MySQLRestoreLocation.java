/*
 * Holds the MySQL server and database a dump is restored into. The connection fields start empty
 * (null, port 0) until setConnection fills them. getDbConnectionInfo then hands them to database
 * code as one value through the DbSource interface.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * The location of a MySQL restore: the database server (host, port, user, password) and the
 * database the dump is loaded into.
 */
public class MySQLRestoreLocation extends RestoreLocation implements DbSource
{
    private String host;
    private int port;
    private String userName;
    private String password;
    private String databaseName;

    public MySQLRestoreLocation(int type, String path)
    {
        super(type, path);
    }

    /**
     * Sets all five values at once, and calling it again replaces every one of them.
     */
    public final void setConnection(String host, int port, String userName, String password, String databaseName)
    {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.databaseName = databaseName;
    }

    public final String getHost()
    {
        return host;
    }

    public final int getPort()
    {
        return port;
    }

    public final String getUserName()
    {
        return userName;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getDatabaseName()
    {
        return databaseName;
    }

    public DbConnectionInfo getDbConnectionInfo()
    {
        // A new DbConnectionInfo is built from the current fields on each call, so it reflects the
        // last setConnection.
        return new DbConnectionInfo(host, port, userName, password, databaseName);
    }
}
