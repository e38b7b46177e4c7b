package com.alrero.backupcmd;

/**
 * Final and has no members.
 */
public final class OracleStaticHolder
{
} // end class OracleStaticHolder
