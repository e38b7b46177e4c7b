/*
 * Builds one replication log row from the fixed column list COLUMNS. Each setter passes its value
 * to set under one column name and returns the record for chaining, so a log entry can be built in
 * a single expression.
 */
package com.ixdaria.afc.cloud.local.replicate;

import com.ixdaria.afc.cloud.local.IConstant.LogType;
import com.ixdaria.afc.db.sqlite.SQLiteRecord;

/**
 * A row of ReplicateLogTable: a change that a process of a machine logged for replication, with
 * the application's output.
 */
public class ReplicateLog extends SQLiteRecord<ReplicateLog> implements IConstants
{
	/**
	 * Every setter's key must be one of these names, so a renamed column needs both places
	 * changed.
	 */
	private static final String[] COLUMNS = {"svrID", "machineName", "processID", "timestamp", "logType", "filePath", "errorMessage",
		"appOutput", "appError"};

	protected String[] columns()
	{
		return COLUMNS;
	}

	public ReplicateLog setSvrID(String svrID)
	{
		return set("svrID", svrID);
	}

	public ReplicateLog setMachineName(String machineName)
	{
		return set("machineName", machineName);
	}

	public ReplicateLog setProcessID(int processID)
	{
		return set("processID", processID);
	}

	public ReplicateLog setTimestamp(long timestamp)
	{
		return set("timestamp", timestamp);
	}

	/**
	 * LogType comes from the imported local IConstant, not from the IConstants this class
	 * implements.
	 */
	public ReplicateLog setLogType(LogType logType)
	{
		return set("logType", logType);
	}

	public ReplicateLog setFilePath(String filePath)
	{
		return set("filePath", filePath);
	}

	public ReplicateLog setErrorMessage(String errorMessage)
	{
		return set("errorMessage", errorMessage);
	}

	public ReplicateLog setAppOutput(String appOutput)
	{
		return set("appOutput", appOutput);
	}

	public ReplicateLog setAppError(String appError)
	{
		return set("appError", appError);
	}
}
