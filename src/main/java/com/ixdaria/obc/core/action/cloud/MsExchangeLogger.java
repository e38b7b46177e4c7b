/*
 * Turns VSS backup callbacks for MS Exchange into log output. Each handler builds a message from
 * keyed getMessage lookups on ExchangeBackupManager and writes it through the manager's logInfo,
 * logWarn or logError. It then fires a BackupLogEvent and a local-log event on loggers the manager
 * returns for that callback. Server, service, storage group, database and file lines are prefixed
 * with 0, 2, 4, 6 and 8 spaces, so the manager's log reads as a nested tree. Only the two snapshot
 * handlers also fire a server-log event. The only state is the manager given to the constructor
 * and the fixed indent strings.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;

// Forwards MS Exchange backup progress to the backup, local and server logs
final class MsExchangeLogger extends VssEventAdapter
{
	/**
	 * Indent prefixes whose length matches their name, so indent6 is six spaces. indent2 marks
	 * services, indent4 storage groups, indent6 databases and log or truncation steps, and indent8
	 * files and removed log files.
	 */
	private String			indent2	= "  ";
	private String			indent4	= "    ";
	private String			indent6	= "      ";
	private String			indent8	= "        ";
    /**
     * Receives every formatted line through logInfo, logWarn or logError. It is also passed to
     * each static ExchangeBackupManager logger accessor, which picks the logger for that callback.
     * Set once by the constructor.
     */
    private final ExchangeBackupManager backup;

    MsExchangeLogger(ExchangeBackupManager backupManager)
    {
    	this.backup = backupManager;
    }

    /**
     * Passes the event text unchanged to the manager and to the local info log; informational
     * events get no catalog lookup.
     */
    public final void onInfo(EventMessage event)
    {
    	backup.logInfo(event.toString());
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
		event.toString();
		// The backup event carries an empty log string here, so the event text reaches only the
		// manager and the local logger.
		lBackupLogEvent.log = "";
		ExchangeBackupManager.infoBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.infoLocalLogger(backup).fireLogLocalInfoEvent(event.toString());    	
    }
    
    public final void onWarning(EventMessage event)
    {
    	// Warnings follow the same path as onInfo: raw event text at warn level, and an empty
    	// backup event.
    	backup.logWarn((Object) event.toString());
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
		event.toString();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.warnBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.warnLocalLogger(backup).fireLogLocalWarnEvent(event.toString());
    }
    
    public final void onError(EventMessage event)
    {
    	// The event text itself is the lookup key, so the logged error is the catalog message for
    	// that key, not the raw event text. The same looked-up text goes to the manager and to the
    	// local error log.
    	String strMsg = ExchangeBackupManager.errorMessages().getMessage(event.toString());
    	backup.logError((Object) strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
    	lBackupLogEvent.log = "";
		ExchangeBackupManager.errorBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.errorLocalLogger(backup).fireLogLocalErrorEvent(strMsg);
    }
    
    public final void onSnapshotStart()
    {
    	// Builds the message in two steps: SC_SNAPSHOT_START is looked up first, and its text
    	// becomes the argument of the BS_GENERAL_MSG_WITH_SYMBOL template.
    	String strMsg = ExchangeBackupManager.snapshotStartSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ExchangeBackupManager.snapshotStartMessages().getMessage("SC_SNAPSHOT_START"));
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
    	lBackupLogEvent.log = "";
		ExchangeBackupManager.snapshotStartBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.snapshotStartLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
		// Snapshot callbacks are the only ones also sent to the server log; the same text goes to
		// all three outputs.
		ExchangeBackupManager.snapshotStartServerLogger(backup).fireLogServerInfoEvent(strMsg);
    }
    
    public final void onSnapshotCreated()
    {
    	// A single lookup with no symbol template, unlike onSnapshotStart, and the result is used
    	// as-is for the manager, local and server logs.
    	String strMsg = ExchangeBackupManager.snapshotCreatedMessages().getMessage("SC_SNAPSHOT_CREATED");
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
    	lBackupLogEvent.log = "";
		ExchangeBackupManager.snapshotCreatedBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.snapshotCreatedLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
		ExchangeBackupManager.snapshotCreatedServerLogger(backup).fireLogServerInfoEvent(strMsg);
    }
    
    public final void onRetry(EventMessage event)
    {
    	String strPara = event.toString();
    	// The event text is the single argument of SC_RETRY_MSG. Retries are logged at warn level
    	// on both the manager and the local log.
    	String strMsg = ExchangeBackupManager.retryMessages().getMessage("SC_RETRY_MSG", strPara);
    	backup.logWarn((Object) strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
    	lBackupLogEvent.log = "";
		ExchangeBackupManager.retryBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.retryLocalLogger(backup).fireLogLocalWarnEvent(strMsg);
    	
    }
    
    /**
     * The start message is a fixed text with no parameter, so nothing from event appears in
     * it.
     */
    public final void onStartBackup(EventMessage event)
    {
    	String strMsg = ExchangeBackupManager.startBackupMessages().getMessage("BS_MSEXCHANGE_START_BACKUP");
    	backup.logInfo(strMsg);
    	
    	BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
    	lBackupLogEvent.log = "";
		ExchangeBackupManager.startBackupBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startBackupLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onEndBackup()
    {
    	// A fixed text with no parameter and no indent, matching the top-level start line from
    	// onStartBackup.
    	String strMsg = ExchangeBackupManager.endBackupMessages().getMessage("BS_MSEXCHANGE_END_BACKUP");
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	
		lBackupLogEvent.log = "";
		ExchangeBackupManager.endBackupBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endBackupLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartBackupServer(EventMessage event)
    {
    	// Three lookups layer the message. First comes the fixed start text, then that text
    	// wrapped by BS_GENERAL_MSG_WITH_SYMBOL, and finally BS_GENERAL_MSG with the wrapped text
    	// and the event text as its two arguments. The server level gets no indent.
    	String strBckupSvrMsg = ExchangeBackupManager.startServerMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_SERVER");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startServerSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara = event.toString();
    	String strMsg  = ExchangeBackupManager.startServerFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara);
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	// Here the backup event carries the raw event text, not the formatted message. The info,
    	// warning and snapshot handlers send an empty string instead.
    	lBackupLogEvent.log = strPara;
		ExchangeBackupManager.startServerBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startServerLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onEndBackupServer(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.endServerMessages().getMessage("BS_MSEXCHANGE_END_BACKUP_SERVER");
    	String strPara         = event.toString();
    	// End messages skip the symbol step: BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER takes the fixed
    	// end text and the event text as its two arguments directly.
    	String strMsg          = ExchangeBackupManager.endServerFormatMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", strBckupSvrMsg, strPara);
    	backup.logInfo(strMsg);
 
    	BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	lBackupLogEvent.log = strPara;
		ExchangeBackupManager.endServerBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endServerLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }

    public final void onStartBackupService(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.startServiceMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_SERVICE");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startServiceSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara         = event.toString();
    	String strMsg          = ExchangeBackupManager.startServiceFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara);
    	
    	// The prefix is added after formatting, so it lands before the whole line; a formatted
    	// line "X" becomes "  X". Both the manager and the local log receive the indented form.
    	strMsg            = indent2 + strMsg;
    	backup.logInfo(strMsg);
    	
    	BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	lBackupLogEvent.log = strPara;
		ExchangeBackupManager.startServiceBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startServiceLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }

    public final void onEndBackupService(EventMessage event)
    {
    	String strBckupSvrMsg = ExchangeBackupManager.endServiceMessages().getMessage("BS_MSEXCHANGE_END_BACKUP_SERVICE");
    	String strPara        = event.toString();
    	String strMsg         = ExchangeBackupManager.endServiceFormatMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", strBckupSvrMsg, strPara);
  
    	// The end line shares the two-space indent of its start line, so each service's start and
    	// end align.
    	strMsg            = indent2 + strMsg;
    	backup.logInfo(strMsg);
    	
    	BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	lBackupLogEvent.log = strPara;
		ExchangeBackupManager.endServiceBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endServiceLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartBackupStorageGroup(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.startStorageGroupMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_STORAGE_GROUP");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startStorageGroupSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara         = event.toString();
    	String strMsg          = ExchangeBackupManager.startStorageGroupFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara );
    	
    	// Storage groups sit one level inside services, so they get four spaces.
    	strMsg            = indent4 + strMsg;
    	backup.logInfo(strMsg);
    	
    	BackupLogEvent lBackupLogEvent = new BackupLogEvent();
    	lBackupLogEvent.log = strPara;
		ExchangeBackupManager.startStorageGroupBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startStorageGroupLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }

    public final void onEndBackupStorageGroup(EventMessage event)
    {
    	String strBckupSvrMsg = ExchangeBackupManager.endStorageGroupMessages().getMessage("BS_MSEXCHANGE_END_BACKUP_STORAGE_GROUP");
    	String strPara        = event.toString();
    	String strMsg         = ExchangeBackupManager.endStorageGroupFormatMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", strBckupSvrMsg, strPara);
  
    	// Same four-space depth as onStartBackupStorageGroup, so the pair aligns in the manager's
    	// log.
    	strMsg            = indent4 + strMsg;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = strPara;
		ExchangeBackupManager.endStorageGroupBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endStorageGroupLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartBackupDatabase(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.startDatabaseMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_DATABASE");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startDatabaseSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara         = event.toString();
    	String strMsg          = ExchangeBackupManager.startDatabaseFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara );
    	
    	// Databases sit one level inside storage groups, so they get six spaces.
    	strMsg            = indent6 + strMsg;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = strPara;
		ExchangeBackupManager.startDatabaseBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startDatabaseLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onEndBackupDatabase()
    {
    	String strMsg = ExchangeBackupManager.endDatabaseMessages().getMessage("BS_MSEXCHANGE_END_BACKUP_DATABASE");
    	// Only the manager's line is indented. The local logger is given strMsg without the six
    	// spaces, and the backup event gets an empty string.
    	String strIndentedMsg = indent6 + strMsg;
    	backup.logInfo(strIndentedMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.endDatabaseBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endDatabaseLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartBackupFile(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.startFileMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_FILE");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startFileSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara         = event.toString();
    	String strMsg          = ExchangeBackupManager.startFileFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara);
    	
    	// Files are the deepest level, so they get eight spaces; the backup event carries the raw
    	// event text.
    	strMsg            = indent8 + strMsg;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = strPara;
		ExchangeBackupManager.startFileBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startFileLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onEndBackupFile()
    {
    	// Ends with the shared BS_END text at file depth. As with onEndBackupDatabase, the local
    	// log receives it without the indent.
    	String strMsg = ExchangeBackupManager.endFileMessages().getMessage("BS_END");
    	String strIndentedMsg = indent8 + strMsg;
    	backup.logInfo(strIndentedMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.endFileBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endFileLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartBackupLog(EventMessage event)
    {
    	// The event argument is not read. The message is the start text wrapped by the symbol
    	// template, with no BS_GENERAL_MSG step, and is indented to database depth.
    	String strBckupSvrMsg  = ExchangeBackupManager.startLogMessages().getMessage("BS_MSEXCHANGE_START_BACKUP_LOG");
    	String strBckupSvrMsg2 = ExchangeBackupManager.startLogSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strMsg          = indent6 + strBckupSvrMsg2;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.startLogBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		// The local logger receives the wrapped text without the six-space indent the manager's
		// line got.
		ExchangeBackupManager.startLogLocalLogger(backup).fireLogLocalInfoEvent(strBckupSvrMsg2);
    }
    
    public final void onEndBackupLog()
    {
    	// Closes the log step with BS_END at the same six-space depth as onStartBackupLog.
    	String strMsg     = ExchangeBackupManager.endLogMessages().getMessage("BS_END");
    	String strIndentedMsg = indent6 + strMsg;
    	backup.logInfo(strIndentedMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.endLogBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endLogLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onStartTruncateLog()
    {
    	// The variable is reassigned: the fixed truncation text is replaced by its symbol-wrapped
    	// form, which both outputs then use.
    	String strBckupSvrMsg2 = ExchangeBackupManager.startTruncateLogMessages().getMessage("BS_MSEXCHANGE_START_TRUNCATE_LOG");
    	strBckupSvrMsg2        = ExchangeBackupManager.startTruncateLogSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg2);
    	// The six-space indent is applied only to the manager's copy; the local logger gets
    	// strBckupSvrMsg2 unindented.
    	String strMsg          = indent6 + strBckupSvrMsg2;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.startTruncateLogBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.startTruncateLogLocalLogger(backup).fireLogLocalInfoEvent(strBckupSvrMsg2);
    }
    
    public final void onRemoveLogFile(EventMessage event)
    {
    	String strBckupSvrMsg  = ExchangeBackupManager.removeLogFileMessages().getMessage("BS_MSEXCHANGE_REMOVE_LOG_FILE");
    	String strBckupSvrMsg2 = ExchangeBackupManager.removeLogFileSymbolMessages().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", strBckupSvrMsg);
    	String strPara         = event.toString();
    	String strMsg          = ExchangeBackupManager.removeLogFileFormatMessages().getMessage("BS_GENERAL_MSG", strBckupSvrMsg2, strPara);
    	
    	// Removed log files sit at the eight-space file depth. Here the local log receives the
    	// indented form, unlike the truncation start and end lines.
    	strMsg                 = indent8 + strMsg;
    	backup.logInfo(strMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		// The backup event carries the raw event text, as with the file and database start events.
		lBackupLogEvent.log = strPara;
		ExchangeBackupManager.removeLogFileBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.removeLogFileLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
    
    public final void onEndTruncateLog()
    {
    	// Closes the truncation with BS_END at the same six-space depth as onStartTruncateLog. The
    	// local log gets the text without the indent.
    	String strMsg      = ExchangeBackupManager.endTruncateLogMessages().getMessage("BS_END");
    	String strIndentedMsg = indent6 + strMsg;
    	backup.logInfo(strIndentedMsg);
    	
		BackupLogEvent lBackupLogEvent = new BackupLogEvent();
		lBackupLogEvent.log = "";
		ExchangeBackupManager.endTruncateLogBackupLogger(backup).fireLogBackupEvent(lBackupLogEvent);
		ExchangeBackupManager.endTruncateLogLocalLogger(backup).fireLogLocalInfoEvent(strMsg);
    }
}
