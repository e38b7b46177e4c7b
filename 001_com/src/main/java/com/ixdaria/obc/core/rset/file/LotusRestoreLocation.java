package com.ixdaria.obc.core.rset.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The location of a Lotus Domino / Notes restore: for an alternate restore, which database
 * (backed-up path) goes to which file.
 */
public class LotusRestoreLocation extends RestoreLocation
{
    private final Map databaseMap = new LinkedHashMap();

    public LotusRestoreLocation(int type, String path)
    {
        super(type, path);
    }

    /** Backed-up database path -> target file. */
    public Map getDatabaseMap()
    {
        return databaseMap;
    }
}
