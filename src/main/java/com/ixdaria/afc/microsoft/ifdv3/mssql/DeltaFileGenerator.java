package com.ixdaria.afc.microsoft.ifdv3.mssql;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.obcs.DeltaContext;
import com.ixdaria.obcs.DeltaInputStream;
import com.ixdaria.obx.core.backup.file.BackupUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * <b>The DeltaFileGenerator class generates the delta of an SQL Server database file from the
 * ranges that the SQL writer reports as changed since the last full backup</b> (a partial file:
 * "offset:length" pairs separated by commas). Only the blocks holding those ranges, and the part
 * of the file beyond the last backup's size, are read; every other block is taken from the last
 * backup.
 */
public class DeltaFileGenerator extends DeltaInputStream
{
	private final String ranges;

	public DeltaFileGenerator(DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput out, long offset, boolean compressed, boolean encrypted, boolean md5Enabled, DeltaContext context, String ranges) throws IOException
	{
		super(option, monitor, fileName, fileSize, filePath, fDelta, prev, out, -1, offset, false, compressed, encrypted, md5Enabled, false, context);

		this.ranges = ranges == null ? "" : ranges;
		bitMap = loadUnusedData();
	}

	/**
	 * The blocks of the writer's ranges.
	 *
	 * @throws IOException if a range is not an "offset:length" pair of numbers
	 */
	@Override
	protected BitMap loadChangeBitMap() throws IOException
	{
		BitMap map = new BitMap(getBlockSize());
		for (String range : ranges.split(","))
		{
			if ("".equals(range.trim())) continue;
			int colon = range.indexOf(':');
			try
			{
				if (colon < 0) throw new NumberFormatException("no length");
				addRange(Long.decode(range.substring(0, colon).trim()), Long.decode(range.substring(colon + 1).trim()), map);
			}
			catch (NumberFormatException e)
			{
				throw new IOException("[mssql.DeltaFileGenerator] Invalid range \"" + range + "\" of \"" + fileName + "\"");
			}
		}
		return map;
	}

	/** The part of the file that the last backup does not hold. */
	@Override
	protected void addTrailingRange(BitMap bitmap) throws IOException
	{
		BackupFile last = context instanceof BackupUpdater ? ((BackupUpdater) context).getSourceFile() : null;
		long lastSize = last == null ? 0 : last.getActualOrgFileSizeLong();
		if (fileSize > lastSize)
			addRange(lastSize, fileSize - lastSize, bitmap);
	}
}
