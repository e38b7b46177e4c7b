/*
 * Gives a database restore the connection details of the server its backup set came from.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * The database server of the backup set a database restore goes back to.
 */
public interface DbSource
{
    DbConnectionInfo getDbConnectionInfo();
}
