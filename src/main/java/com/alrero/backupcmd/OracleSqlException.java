package com.alrero.backupcmd;

import java.sql.SQLException;

/**
 * Base type for Oracle SQL failures. The subclasses carry fixed or caller-supplied messages.
 */
public class OracleSqlException extends SQLException
{
    public OracleSqlException(String message)
    {
        super(message);
    } // end constructor
} // end exception class OracleSqlException
