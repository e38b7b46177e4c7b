/*
 * Unchecked base exception for failures on Exchange mailbox items, so it can leave code that
 * declares no exceptions. Each nested subclass only passes the caller's message on, and callers
 * tell the causes apart by catching the subtype.
 */
package com.ixdaria.afc.microsoft;

/**
 * A Microsoft Exchange mailbox (MAPI) backup or restore of a mail item or folder failed; the
 * nested kinds tell the causes apart.
 */
public class MSExMessageExpt extends RuntimeException
{
	public MSExMessageExpt(String msg)
	{
		super(msg);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
	 */
	public MSExMessageExpt(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/** The mailbox user does not exist. */
	public static class UserNotFoundExpt extends MSExMessageExpt
	{
		public UserNotFoundExpt(String msg)
		{
			super(msg);
		}
	}

	/** The Exchange server of the mailbox cannot be found. */
	public static class ServerNotFoundExpt extends MSExMessageExpt
	{
		public ServerNotFoundExpt(String msg)
		{
			super(msg);
		}
	}

	/** The mailbox database is not mounted (active) on this server. */
	public static class DatabaseNotActiveExpt extends MSExMessageExpt
	{
		public DatabaseNotActiveExpt(String msg)
		{
			super(msg);
		}
	}

	/** The public folder is kept on another server. */
	public static class PublicFolderNotActiveExpt extends MSExMessageExpt
	{
		public PublicFolderNotActiveExpt(String msg)
		{
			super(msg);
		}
	}

	/** No database is available to restore into. */
	public static class RestoreDatabaseNotAvailableExpt extends MSExMessageExpt
	{
		public RestoreDatabaseNotAvailableExpt(String msg)
		{
			super(msg);
		}
	}

	/** The message file to save already exists. */
	public static class StgFileAlreadyExistsExpt extends MSExMessageExpt
	{
		public StgFileAlreadyExistsExpt(String msg)
		{
			super(msg);
		}
	}
}
