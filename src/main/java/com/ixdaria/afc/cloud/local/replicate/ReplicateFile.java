/*
 * Builds one replication file row from the fixed column list COLUMNS. Each setter passes its value
 * to set under one column name and returns the record, so calls can be chained. getExistType reads
 * the stored existType back as an ExistType.
 */
package com.ixdaria.afc.cloud.local.replicate;

import com.ixdaria.afc.db.sqlite.SQLiteRecord;

/**
 * A row of ReplicateFileTable: a file that a job of a machine asks to replicate.
 */
public class ReplicateFile extends SQLiteRecord<ReplicateFile> implements IConstants
{
	/**
	 * columns() returns this array, and every setter's key is one of these names, so renaming a
	 * column means changing both places.
	 */
	private static final String[] COLUMNS = {"svrID", "machineName", "jobID", "filePath", "fileType", "existType", "backendPath",
		"currentFileSize", "fileSize"};

	protected String[] columns()
	{
		return COLUMNS;
	}

	public ReplicateFile setSvrID(String svrID)
	{
		return set("svrID", svrID);
	}

	public ReplicateFile setMachineName(String machineName)
	{
		return set("machineName", machineName);
	}

	public ReplicateFile setJobID(String jobID)
	{
		return set("jobID", jobID);
	}

	public ReplicateFile setFilePath(String filePath)
	{
		return set("filePath", filePath);
	}

	public ReplicateFile setFileType(FileType fileType)
	{
		return set("fileType", fileType);
	}

	public ReplicateFile setExistType(ExistType existType)
	{
		return set("existType", existType);
	}

	public ReplicateFile setBackendPath(String backendPath)
	{
		return set("backendPath", backendPath);
	}

	public ReplicateFile setCurrentFileSize(long currentFileSize)
	{
		return set("currentFileSize", currentFileSize);
	}

	public ReplicateFile setFileSize(long fileSize)
	{
		return set("fileSize", fileSize);
	}

	/**
	 * existType is the only column with a getter here; it is read through getEnum with the
	 * ExistType class.
	 */
	public ExistType getExistType()
	{
		return getEnum(ExistType.class, "existType");
	}
}
