/*
 * A data holder for one pending index upload. Every field is final except the CRC, which can be
 * filled in after construction.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * An index file about to be uploaded: the name of the index file, the local file sent (the index
 * itself for a full upload "F", its delta for an incremental one "I"), the size and time of the
 * index, the CRC32 of the whole index (-1 when not taken) and where its checksum file goes.
 */
public class IndexFileRecord
{
	private final String name;
	private final String path;
	/**
	 * This is the length of the whole index, even for a delta upload whose file at path is
	 * smaller. IndexFileInfo takes it as the expected size.
	 */
	private final long length;
	private final long lastModified;
	/**
	 * Not final, so the CRC can be set after the record exists. IndexFileInfo narrows it to int.
	 */
	private long crc;
	private final String type;
	private final String checksumPath;

	public IndexFileRecord(String name, String path, long length, long lastModified, long crc, String type, String checksumPath)
	{
		this.name = name;
		this.path = path;
		this.length = length;
		this.lastModified = lastModified;
		this.crc = crc;
		this.type = type;
		this.checksumPath = checksumPath;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public long getLength()
	{
		return length;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public long getCrc()
	{
		return crc;
	}

	public void setCrc(long crc)
	{
		this.crc = crc;
	}

	public String getType()
	{
		return type;
	}

	public String getChecksumPath()
	{
		return checksumPath;
	}
}
