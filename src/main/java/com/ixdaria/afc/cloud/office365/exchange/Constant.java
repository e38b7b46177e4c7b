/*
 * Enum constants shared by the Exchange Online backup code: twelve fixed standard folders, and a
 * list-users status that has only NOT_SET.
 */
package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Names of the Exchange Online backup: the well-known mailbox folders, by which a backed-up
 * folder's extended type says what it holds.
 */
public interface Constant
{
	/** Whether the account may list all users of the service (NOT_SET: not asked). */
	enum ListAllUsersStatus
	{
		NOT_SET
	}

	enum ExchangeStandardFolder
	{
		INBOX, DRAFTS, SENT_ITEMS, OUTBOX, DELETED_ITEMS, JUNK_EMAIL, ARCHIVE_DELETED_ITEMS, CALENDAR, CONTACTS, NOTES, TASKS, POST
	}
}
