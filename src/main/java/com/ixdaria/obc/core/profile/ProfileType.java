package com.ixdaria.obc.core.profile;

/**
 * A backup set type an edition offers (file, Lotus, Exchange, SQL Server, ...).
 */
public interface ProfileType
{
	/** The type name as stored in a backup set, e.g. "FILE". */
	String getDisplayName();
}
