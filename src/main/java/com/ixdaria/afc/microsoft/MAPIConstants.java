package com.ixdaria.afc.microsoft;

/**
 * Switches of the Exchange mailbox (MAPI) backup, set as system properties.
 */
public class MAPIConstants
{
	/** Skip a mail item whose message file already exists instead of failing it. */
	public static final boolean IGNORE_STG_FILE_EXISTS = Boolean.getBoolean("com.ixdaria.afc.microsoft.mapi.ignoreStgFileExists");

	/** Log a skipped existing message file as information rather than as a warning. */
	public static boolean logStgFileExistsAsInfo = Boolean.getBoolean("com.ixdaria.afc.microsoft.mapi.logStgFileExistsAsInfo");
}
