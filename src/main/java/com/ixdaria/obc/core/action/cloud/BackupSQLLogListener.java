/*
 * Turns VSS backup events into log lines and progress events for a BackupSQLCmd. Info, warning and
 * error messages go to the owner's log at the matching level and are followed by a backup event
 * with an empty operation name; info also goes out as server info. The start and end handlers for
 * the whole backup, each database and each log build localized lines from ObcRes. Backup-level
 * lines are indented by three spaces and database- or log-level lines by six. Start handlers fire
 * the event text as the operation name, and end handlers fire an empty name.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupOperation;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;

final class BackupSQLLogListener extends VssEventAdapter
{
    /**
     * Three spaces; subIndent doubles it to six for the nested database and log levels.
     */
    private String indent = "   ";
    private String subIndent = indent + indent;

    private final BackupSQLCmd owner_;

    BackupSQLLogListener(BackupSQLCmd owner)
    {
        owner_ = owner;
    }

    public void onLogInfo(MessageEvent e)
    {
        owner_.log(e.toString());
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogServerInfoEvent(e.toString());
    }

    public void onLogWarning(MessageEvent e)
    {
        owner_.logWarning(e.toString());
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
    }

    public void onLogError(MessageEvent e)
    {
        owner_.logError(e.toString());
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
    }

    public void onStartBackup(MessageEvent e)
    {
        // The label is BS_MSSQL_START_BACKUP wrapped in BS_GENERAL_MSG_WITH_SYMBOL, and it is then
        // joined with the event text through BS_GENERAL_MSG.
        String label = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP"));
        String name = e.toString();
        String line = indent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", label, name);
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = name;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(line);
    }

    public void onEndBackup()
    {
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_END_BACKUP");
        String line = indent + msg;
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        // The owner's log gets the indented line, but local info gets the bare message without the
        // indent.
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }

    public void onStartBackupDatabase(MessageEvent e)
    {
        String label = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP_DATABASE"));
        String name = e.toString();
        // The database name is quoted in the line, while the operation name fired below stays
        // unquoted.
        String line = subIndent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", label, "\"" + name + "\"");
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = name;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(line);
    }

    public void onEndBackupDatabase()
    {
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_END_BACKUP_DATABASE");
        String line = subIndent + msg;
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }

    public void onStartBackupLog(MessageEvent e)
    {
        String label = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP_LOG"));
        String name = e.toString();
        String line = subIndent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", label, name);
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = name;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(line);
    }

    public void onEndBackupLog()
    {
        // The end of a log backup uses the generic BS_END message rather than an MSSQL-specific
        // key.
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_END");
        String line = subIndent + msg;
        owner_.log(line);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }
}
