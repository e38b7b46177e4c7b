package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupOperation;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;

/**
 * Relays VSS log events into the owner's log and the backup set event. Each handler fires a
 * BackupOperation named after the item in progress, or "" when there is none.
 */
final class BackupSQLLogListener extends VssEventAdapter
{
    private String indent = "   ";
    /**
     * Database and log lines use six spaces, nested under the three-space start and end backup
     * lines.
     */
    private String subIndent = indent + indent;

    private final BackupSQLCmd owner_;

    BackupSQLLogListener(BackupSQLCmd owner)
    {
        owner_ = owner;
    }

    public void onLogInfo(MessageEvent e)
    {
        // Only info messages are also passed on as server info; warnings and errors go to the log
        // alone.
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
        String s1 = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP"));
        String s2 = e.toString();
        String s = indent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", s1, s2);
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = s2;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        // Start events send the indented line to local info, while end events send the bare
        // message.
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(s);
    }

    public void onEndBackup()
    {
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_END_BACKUP");
        String s = indent + msg;
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }

    public void onStartBackupDatabase(MessageEvent e)
    {
        String s1 = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP_DATABASE"));
        String s2 = e.toString();
        // The database name is quoted; the log name in onStartBackupLog is not.
        String s = subIndent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", s1, "\"" + s2 + "\"");
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = s2;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(s);
    }

    public void onEndBackupDatabase()
    {
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_END_BACKUP_DATABASE");
        String s = subIndent + msg;
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }

    public void onStartBackupLog(MessageEvent e)
    {
        String s1 = BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", BackupSQLCmd.getObcRes().getMessage("BS_MSSQL_START_BACKUP_LOG"));
        String s2 = e.toString();
        String s = subIndent + BackupSQLCmd.getObcRes().getMessage("BS_GENERAL_MSG", s1, s2);
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = s2;
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(s);
    }

    public void onEndBackupLog()
    {
        // The end of a log backup uses the generic "BS_END" message.
        String msg = BackupSQLCmd.getObcRes().getMessage("BS_END");
        String s = subIndent + msg;
        owner_.log(s);
        BackupOperation operation = new BackupOperation();
        operation.name = "";
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogBackupEvent(operation);
        BackupSQLCmd.getBackupSetEvent(owner_).fireLogLocalInfoEvent(msg);
    }
}
