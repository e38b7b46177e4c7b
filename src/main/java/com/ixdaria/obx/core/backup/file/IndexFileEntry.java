/*
 * An immutable record of one upload in an index file's restore chain, with a comparator that
 * orders entries by job ID.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.FileAttribute;

import java.util.Comparator;

/**
 * One link of the chain an index file is restored from: the upload of a backup job, full ("F")
 * or a delta ("I"), with the size, time and CRC it was stored with, the destination that holds it
 * and the checksum file sent with it (null when none was).
 */
public class IndexFileEntry
{
	/** Oldest job first: the order a chain is merged in. */
	public static final Comparator<IndexFileEntry> CHRONOLOGICAL = new Comparator<IndexFileEntry>()
	{
		public int compare(IndexFileEntry a, IndexFileEntry b)
		{
			// Job IDs are compared as strings, so the order is chronological only when the IDs
			// sort lexically by time. A null jobId throws NullPointerException.
			return a.jobId.compareTo(b.jobId);
		}
	};

	private final String jobId;
	private final String type;
	private final long size;
	private final long lastModified;
	/**
	 * The stored copy's CRC, taken from its attribute in IndexFileInfo.addEntry or read back from
	 * the metadata JSON.
	 */
	private final int crc;
	private final long destinationId;
	/**
	 * Null when no checksum file was sent. The attribute is kept as given, not copied.
	 */
	private final FileAttribute checksumAttribute;

	public IndexFileEntry(String jobId, String type, long size, long lastModified, int crc, long destinationId, FileAttribute checksumAttribute)
	{
		this.jobId = jobId;
		this.type = type;
		this.size = size;
		this.lastModified = lastModified;
		this.crc = crc;
		this.destinationId = destinationId;
		this.checksumAttribute = checksumAttribute;
	}

	public String getJobId()
	{
		return jobId;
	}

	public String getType()
	{
		return type;
	}

	public long getSize()
	{
		return size;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public int getCrc()
	{
		return crc;
	}

	public long getDestinationId()
	{
		return destinationId;
	}

	public FileAttribute getChecksumAttribute()
	{
		return checksumAttribute;
	}
}
