/*
 * An immutable holder of the values an index database is opened for. Only the read-only flag has a
 * getter, and BlockDBFactory combines it with its caller's flag.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Whose index database is opened: the user, the backup set (a read-only set's index is never
 * written) and the product writing it.
 */
public class BlockDBSettings
{
	private final String userId;
	private final String backupSetId;
	private final String backupSetName;
	private final boolean readOnly;
	private final IConstant.ProductType productType;

	public BlockDBSettings(String userId, String backupSetId, String backupSetName, boolean readOnly, IConstant.ProductType productType)
	{
		this.userId = userId;
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.readOnly = readOnly;
		this.productType = productType;
	}

	public final boolean isReadOnly()
	{
		return readOnly;
	}
}
