/*
 * Carries the Oracle login and options of a restore next to the restore type and path that the
 * base class keeps; both are fixed at construction.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OracleLogin;
import com.alrero.backupcmd.OracleOptions;

/**
 * The location of an Oracle database restore: the server login and the restore options.
 */
public class OracleRestoreLocation extends RestoreLocation
{
    private final OracleLogin login;
    private final OracleOptions options;

    public OracleRestoreLocation(int type, String path, OracleLogin login, OracleOptions options)
    {
        // The base constructor derives the original/alternate flags from type.
        super(type, path);
        this.login = login;
        this.options = options;
    }

    public OracleLogin getLogin()
    {
        return login;
    }

    public OracleOptions getOptions()
    {
        return options;
    }
}
