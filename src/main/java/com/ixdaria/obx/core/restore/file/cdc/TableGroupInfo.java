/*
 * Immutable row of the group table, sorted by name alone.
 */
package com.ixdaria.obx.core.restore.file.cdc;

/**
 * A row of the restore's group table: a group of files (its name is the key), how many files it
 * has, how many are restored (-1: not decided yet) and whether it is restored.
 */
public class TableGroupInfo implements Comparable<TableGroupInfo>
{
	private final String name;
	private final int fileCount;
	private final int restoredCount;
	private final boolean restorable;

	public TableGroupInfo(String name)
	{
		// A new group has no files, a restored count not yet decided, and is restorable.
		this(name, 0, -1, true);
	}

	public TableGroupInfo(String name, int fileCount, int restoredCount, boolean restorable)
	{
		this.name = name;
		this.fileCount = fileCount;
		this.restoredCount = restoredCount;
		this.restorable = restorable;
	}

	public int compareTo(TableGroupInfo o)
	{
		// Rows with the same name compare as equal whatever their counts, so a row made from the
		// name alone sorts level with the stored one.
		return name.compareTo(o.name);
	}

	public int getFileCount() { return fileCount; }
	public int getRestoredCount() { return restoredCount; }
	public boolean isRestorable() { return restorable; }
}
