/*
 * Thrown as an IndexException when a job's index metadata cannot be read from any destination.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * The index metadata of a backup job (the list of index files and their delta chains) cannot be
 * read from any destination.
 */
public class IndexMetadataException extends com.ixdaria.obc.core.bset.file.IndexException
{
	private final String backupJobId;

	public IndexMetadataException(String message, String backupJobId)
	{
		super(message);
		// The id of the job whose metadata failed is stored with the exception.
		this.backupJobId = backupJobId;
	}
}
