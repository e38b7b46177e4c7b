/*
 * Turns VSS database events into log output for the owning ExchangeDatabaseBackup. Each handler
 * builds text from resource messages and the event's text, writes it through the owner's logInfo,
 * logWarn or logError, and sends a BackupLogEntry with code -1 to the backup log. It also fires a
 * local log event, and a server info event for snapshot start and finish. Leading spaces mark
 * nesting: none for server events, then two for service, four for storage group, six for database,
 * log and truncation, and eight for file and removed log file. The owner supplies the event
 * manager, and its static getRes supplies the messages.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

final class ExchangeEventListener
	extends VSSDatabaseEvent.Adapter
{
	/**
	 * Two spaces, used for service start and end lines.
	 */
	private String indentLevel1 = "  ";

	/**
	 * Four spaces, used for storage group start and end lines.
	 */
	private String indentLevel2 = "    ";

	/**
	 * Six spaces, used for database, log backup and log truncation lines.
	 */
	private String indentLevel3 = "      ";

	/**
	 * Eight spaces, used for file lines and removed log file lines.
	 */
	private String indentLevel4 = "        ";

	/**
	 * Backup whose logging methods and event manager every handler writes through; fixed at
	 * construction.
	 */
	private final ExchangeDatabaseBackup owner;

	/**
	 * Constructs an instance of <code>ExchangeEventListener</code> with the inputs.
	 *
	 * @param bcmd An <code>ExchangeDatabaseBackup</code> for firing event under the current listener object.
	 */
	ExchangeEventListener(ExchangeDatabaseBackup bcmd) { owner = bcmd; }

	/**
	 * - Implements <code>doInfo(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doInfo
	 */
	public final void doInfo(EventMessage evt)
	{
		// The event text is used unchanged for the owner's info log, the backup log entry and the
		// local info event.
		owner.logInfo(evt.toString());

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = evt.toString();
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(evt.toString());
	}

	/**
	 * - Implements <code>doWarn(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doWarn
	 */
	public final void doWarn(EventMessage evt)
	{
		// Same as doInfo, but written to the owner's warning log and fired as a local warning.
		owner.logWarn(evt.toString());

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = evt.toString();
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalWarnEvent(evt.toString());
	}

	/**
	 * - Implements <code>doError(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doError
	 */
	public final void doError(EventMessage evt)
	{
		// The event text is passed to getMessage as a resource key, and the returned text is what
		// gets logged as an error.
		String msg = ExchangeDatabaseBackup.getRes().getMessage(evt.toString());

		owner.logError(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalErrorEvent(msg);
	}

	/**
	 * - Implements <code>doStartSnapShot()</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartSnapShot
	 */
	public final void doStartSnapShot(EventMessage evt)
	{
		// The start text is wrapped by the "BS_GENERAL_MSG_WITH_SYMBOL" pattern, and the result
		// also goes to the server info channel.
		String key = ExchangeDatabaseBackup.getRes().getMessage("SC_SNAPSHOT_START");
		String msg = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
		owner.getEventManager().fireLogServerInfoEvent(msg);
	}

	/**
	 * - Implements <code>doFinishSnapShot()</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doFinishSnapShot
	 */
	public final void doFinishSnapShot(EventMessage evt)
	{
		// The snapshot-created text is logged without the symbol pattern, and is also sent to the
		// server info channel.
		String msg = ExchangeDatabaseBackup.getRes().getMessage("SC_SNAPSHOT_CREATED");

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
		owner.getEventManager().fireLogServerInfoEvent(msg);
	}

	/**
	 * - Implements <code>doRetrySnapShot(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doRetrySnapShot
	 */
	public final void doRetrySnapShot(EventMessage evt)
	{
		// The event text, taken as the failure reason, fills the retry message, which is logged as
		// a warning rather than an error.
		String errMsg = evt.toString();
		String msg = ExchangeDatabaseBackup.getRes().getMessage("SC_RETRY_MSG", errMsg);

		owner.logWarn(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalWarnEvent(msg);
	}

	/**
	 * - Implements <code>doStartBackup(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackup
	 */
	public final void doStartBackup(EventMessage evt)
	{
		// A fixed resource text with no indentation; the event's own text is not used.
		String msg = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP");

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackup(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackup
	 */
	public final void doEndBackup(EventMessage evt)
	{
		// A fixed resource text with no indentation, the counterpart of doStartBackup.
		String msg = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_END_BACKUP");

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = msg;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doStartBackupServer(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupServer
	 */
	public final void doStartBackupServer(EventMessage evt)
	{
		// Top level, so no indentation. The backup log entry keeps title and server name apart as
		// message and detail, while the owner log and the local event get them joined by
		// "BS_GENERAL_MSG".
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_SERVER");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name);

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackupServer(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupServer
	 */
	public final void doEndBackupServer(EventMessage evt)
	{
		// The title and server name are joined by the "IN_CENTER" symbol pattern for the text
		// logs; the entry keeps them apart.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_END_BACKUP_SERVER");
		String name = evt.toString();
		String msg = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", title, name);

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doStartBackupService(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupService
	 */
	public final void doStartBackupService(EventMessage evt)
	{
		// Built like doStartBackupServer, with indentLevel1 prefixed to the joined text only, not
		// to the entry's title.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_SERVICE");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel1).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackupService(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupService
	 */
	public final void doEndBackupService(EventMessage evt)
	{
		// Built like doEndBackupServer, with indentLevel1 prefixed to the joined text.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_END_BACKUP_SERVICE");
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel1).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doStartBackupStorageGroup(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupStorageGroup
	 */
	public final void doStartBackupStorageGroup(EventMessage evt)
	{
		// Storage group start, nested one level below service, so indentLevel2 prefixes the joined
		// title and name.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_STORAGE_GROUP");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel2).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackupStorageGroup(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupStorageGroup
	 */
	public final void doEndBackupStorageGroup(EventMessage evt)
	{
		// Storage group end, indentLevel2, joined by the centered symbol pattern.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_END_BACKUP_STORAGE_GROUP");
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel2).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doStartBackupDatabase(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupDatabase
	 */
	public final void doStartBackupDatabase(EventMessage evt)
	{
		// Database start, indentLevel3. collectBackupFiles fires this through backupEvent with the
		// node's file name as the event text.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_DATABASE");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel3).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackupDatabase(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupDatabase
	 */
	public final void doEndBackupDatabase(EventMessage evt)
	{
		// The event text is ignored. The owner log gets the indented title, while the local event
		// gets the title without indentation.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_END_BACKUP_DATABASE");
		String msg = new StringBuffer(indentLevel3).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}

	/**
	 * - Implements <code>doStartBackupFile(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupFile
	 */
	public final void doStartBackupFile(EventMessage evt)
	{
		// File start, the deepest level: indentLevel4 prefixes the joined title and file name.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_FILE");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel4).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndBackupFile(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupFile
	 */
	public final void doEndBackupFile(EventMessage evt)
	{
		// A generic end text. The event text is ignored, and indentation applies only to the owner
		// log line.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_END");
		String msg = new StringBuffer(indentLevel4).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}

	/**
	 * - Implements <code>doStartBackupLog(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartBackupLog
	 */
	public final void doStartBackupLog(EventMessage evt)
	{
		// Log backup start carries no name, so only the title, with indentLevel3, goes to the
		// owner log; the local event gets the bare title.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_BACKUP_LOG");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String msg = new StringBuffer(indentLevel3).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}

	/**
	 * - Implements <code>doEndBackupLog(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndBackupLog
	 */
	public final void doEndBackupLog(EventMessage evt)
	{
		// Shares the generic "BS_END" text with file and truncation ends; the level comes only
		// from the indentation.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_END");
		String msg = new StringBuffer(indentLevel3).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}

	/**
	 * - Implements <code>doStartTruncateLog(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doStartTruncateLog
	 */
	public final void doStartTruncateLog(EventMessage evt)
	{
		// Truncation start uses the same layout as log backup start: the title only, at
		// indentLevel3.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_START_TRUNCATE_LOG");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String msg = new StringBuffer(indentLevel3).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}

	/**
	 * - Implements <code>doRemoveLogFile(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doRemoveLogFile
	 */
	public final void doRemoveLogFile(EventMessage evt)
	{
		// A removed log file is reported at the file level, indentLevel4, with the event text as
		// the file name and entry detail.
		String key = ExchangeDatabaseBackup.getRes().getMessage("BS_MSEXCHANGE_REMOVE_LOG_FILE");
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", key);
		String name = evt.toString();
		String msg = new StringBuffer(indentLevel4).append(ExchangeDatabaseBackup.getRes().getMessage("BS_GENERAL_MSG", title, name)).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = name;
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(msg);
	}

	/**
	 * - Implements <code>doEndTruncateLog(EventMessage evt)</code> in <code>VSSDatabaseEvent.Listener</code>.
	 *
	 * @see VSSDatabaseEvent.Listener#doEndTruncateLog
	 */
	public final void doEndTruncateLog(EventMessage evt)
	{
		// Ends the truncation block with the generic end text at indentLevel3, leaving the local
		// event without indentation.
		String title = ExchangeDatabaseBackup.getRes().getMessage("BS_END");
		String msg = new StringBuffer(indentLevel3).append(title).toString();

		owner.logInfo(msg);

		BackupLogEntry aRecord = new BackupLogEntry();
		aRecord.message = title;
		aRecord.detail = "";
		aRecord.code = -1;

		owner.getEventManager().fireLogBackupEvent(aRecord);
		owner.getEventManager().fireLogLocalInfoEvent(title);
	}
}
