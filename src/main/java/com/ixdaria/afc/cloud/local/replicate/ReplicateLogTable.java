package com.ixdaria.afc.cloud.local.replicate;

import com.ixdaria.afc.cloud.local.IConstant.LogType;

import java.sql.Connection;

/**
 * Table of replicate log rows looked up by svrID and machineName. takeLog removes the row it
 * returns, so a taken log is no longer in the table.
 */
public class ReplicateLogTable extends com.ixdaria.afc.db.sqlite.SQLiteTable<ReplicateLogTable, ReplicateLog>
        implements IConstants
{
    private com.ixdaria.afc.db.sqlite.SelectStatement<ReplicateLogTable, ReplicateLog> selectQuery;
    private com.ixdaria.afc.db.sqlite.CountStatement<ReplicateLogTable, ReplicateLog> countQuery;

    /**
     * Add the replicate log to the table.
     * 
     * @param dbConn the database connection to the database.
     * @param svrID the svr id of the log.
     * @param machineName the machine name of the log.
     * @param bProcessID the process id.
     * @param timestamp the timestamp of the log.
     * @param logType the log type.
     * @param filePath the file path.
     * @param errorMessage the error message.
     * @param appOutputString the application output.
     * @param appErrorString the application error output.
     * @return true if exactly one row was inserted, false otherwise.
     */
    public boolean addLog(Connection dbConn,
                          String svrID,
                          String machineName,
                          int bProcessID,
                          long timestamp,
                          LogType logType,
                          String filePath,
                          String errorMessage,
                          String appOutputString,
                          String appErrorString)
    {
        // Every argument is copied onto the new row. The setters chain, so each line keeps filling
        // the same ReplicateLog.
        ReplicateLog replicateLog = new ReplicateLog().setSvrID(svrID).setMachineName(machineName);
        replicateLog.setProcessID(bProcessID).setTimestamp(timestamp).setLogType(logType);
        replicateLog.setFilePath(filePath).setErrorMessage(errorMessage);
        replicateLog.setAppOutput(appOutputString).setAppError(appErrorString);
        
        // Any other row count, including 0, is reported as false. No exception is raised here for
        // that case.
        return insert(dbConn, replicateLog) == 1;
    }
    
    /**
     * Retrieve and delete a log that matches the svrID and machineName.
     * 
     * @param dbConn the database connection to the database.
     * @param svrID the svr id of the log.
     * @param machineName the machine name of the log.
     * @return the replicate log with the matching svrID and machineName, null if it is not found.
     */
    public ReplicateLog takeLog(Connection dbConn, String svrID, String machineName)
    {
        // Only svrID and machineName are set, so these two fields alone form the match template.
        // Every other field keeps its default.
        ReplicateLog replicateLog = new ReplicateLog().setSvrID(svrID).setMachineName(machineName);
        // When several logs match, only the first one returned through selectQuery is taken. The
        // rest stay for later calls.
        ReplicateLog log = selectFirst(dbConn, selectQuery, replicateLog);

        if (log != null)
        {
            // The delete runs after the select. The returned object therefore describes a row that
            // has just been removed.
            delete(dbConn, log);
        }
        
        return log;
    }

    /**
     * Count the logs in the database that match the svrID and machineName.
     * @param dbConn the database connection to the database.
     * @param svrID the svr id of the logs.
     * @param machineName the machine name of the logs.
     * @return the number of logs matching the svrID and machineName.
     */
    public int countLogs(Connection dbConn, String svrID, String machineName)
    {
        // Uses the same two-field template as takeLog, so the count is over svrID and machineName
        // only.
        ReplicateLog replicateLog = new ReplicateLog().setSvrID(svrID).setMachineName(machineName);
        return count(dbConn, countQuery, replicateLog);
    }

}
