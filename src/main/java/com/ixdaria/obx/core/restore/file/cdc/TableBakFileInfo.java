/*
 * Rows are ordered by id alone in String order, so two rows with the same id compare as equal.
 */
package com.ixdaria.obx.core.restore.file.cdc;

/**
 * A row of the restore's table of sources already queued: the source's id.
 */
public class TableBakFileInfo implements Comparable<TableBakFileInfo>
{
	private final String id;

	public TableBakFileInfo(String id)
	{
		this.id = id;
	}

	public int compareTo(TableBakFileInfo o)
	{
		return id.compareTo(o.id);
	}
}
