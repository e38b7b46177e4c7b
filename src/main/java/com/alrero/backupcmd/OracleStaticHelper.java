package com.alrero.backupcmd;

/**
 * Final and has no members.
 */
public final class OracleStaticHelper
{
} // end class OracleStaticHelper
