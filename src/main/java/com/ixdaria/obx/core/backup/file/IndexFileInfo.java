/*
 * Holds an index file's location and its expected size, time and CRC, plus a mutable chain of
 * upload entries. addEntry extends the chain, and the getters for the last job and checksum read
 * from its end. copy makes its own chain list and attribute, so changes to one copy's chain do not
 * reach the other. Size, time and crcMode are fixed at construction, while sub-path, attribute and
 * destination can be reset.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.FileAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * An index file as the metadata of a backup job describes it: where it is below the job's folder
 * (its sub-path, "" for the job folder itself), its name, the attribute of the copy on the
 * destination and which destination holds it, the size and time of the index itself with the CRC
 * it must have (its CRC mode: 0 or -1 when none is known), and the chain of uploads it is
 * restored from. forceDownload asks for a download even where a local copy looks newer.
 */
public class IndexFileInfo
{
	/**
	 * A public, mutable flag that copy carries over to the new object.
	 */
	public boolean forceDownload = false;
	private String subPath;
	private final String fileName;
	private FileAttribute fileAttribute;
	private long destinationId;
	private final long fileSize;
	private final long lastModified;
	private final int crcMode;
	private final List<IndexFileEntry> entries;

	/** A file listed on a destination: a full file of its own, with no recorded chain. */
	public IndexFileInfo(String subPath, String fileName, FileAttribute fileAttribute, long destinationId)
	{
		// Size and time come from the listed attribute, a CRC mode of 0 marks that no CRC is
		// known, and the chain starts empty. fileAttribute must not be null.
		this(subPath, fileName, fileAttribute, destinationId, fileAttribute.getSize(), fileAttribute.getLastModified(), 0, new ArrayList<IndexFileEntry>());
	}

	/** An uploaded index file (the record of its upload) continuing the chain of entries. */
	public IndexFileInfo(String subPath, String fileName, FileAttribute fileAttribute, long destinationId, IndexFileRecord record, List<IndexFileEntry> entries)
	{
		// The record's long CRC is narrowed to int, which keeps its low 32 bits; a CRC32 of
		// 0xFFFFFFFF becomes -1. The given entries are copied, so later additions do not reach the
		// caller's list.
		this(subPath, fileName, fileAttribute, destinationId, record.getLength(), record.getLastModified(), (int) record.getCrc(), new ArrayList<IndexFileEntry>(entries));
	}

	public IndexFileInfo(String subPath, String fileName, FileAttribute fileAttribute, long destinationId, long fileSize, long lastModified, int crcMode,
		List<IndexFileEntry> entries)
	{
		this.subPath = subPath;
		this.fileName = fileName;
		this.fileAttribute = fileAttribute;
		this.destinationId = destinationId;
		this.fileSize = fileSize;
		this.lastModified = lastModified;
		this.crcMode = crcMode;
		// The list is used as given, not copied, so the caller and getEntries share it.
		this.entries = entries;
	}

	public IndexFileInfo copy()
	{
		// The attribute is rebuilt with FileAttribute's copy constructor and the entry list is
		// copied. The immutable IndexFileEntry objects themselves are shared.
		IndexFileInfo info = new IndexFileInfo(subPath, fileName, fileAttribute == null ? null : new FileAttribute(fileAttribute), destinationId, fileSize, lastModified,
			crcMode, new ArrayList<IndexFileEntry>(entries));
		info.forceDownload = forceDownload;
		return info;
	}

	/**
	 * Adds the upload of the job to the chain: a full upload starts it anew. The entry takes the
	 * attribute of the stored copy and the checksum file sent with it.
	 */
	public void addEntry(String jobId, String type, FileAttribute checksumAttribute)
	{
		// A full upload clears the chain first. For example, entries I1, F2, I3 followed by F4
		// leave just F4.
		if ("F".equals(type))
		{
			entries.clear();
		}
		// Size, time and CRC come from the current fileAttribute, and the destination from
		// destinationId, so set these before adding. A null attribute throws NullPointerException.
		entries.add(new IndexFileEntry(jobId, type, fileAttribute.getSize(), fileAttribute.getLastModified(), fileAttribute.getCRC(), destinationId, checksumAttribute));
	}

	public List<IndexFileEntry> getEntries()
	{
		// This is the live list, so a caller's changes alter the chain.
		return entries;
	}

	/** The job of the last upload in the chain, null when it has none. */
	public String getBackupJobId()
	{
		// The last entry is the one added most recently. After F1 and then I2, this returns the
		// job of I2.
		return entries.isEmpty() ? null : entries.get(entries.size() - 1).getJobId();
	}

	/** The checksum file of the last upload in the chain, null when there is none. */
	public FileAttribute getChecksumAttribute()
	{
		return entries.isEmpty() ? null : entries.get(entries.size() - 1).getChecksumAttribute();
	}

	public int getCrcMode()
	{
		return crcMode;
	}

	public long getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId(long destinationId)
	{
		this.destinationId = destinationId;
	}

	public FileAttribute getFileAttribute()
	{
		return fileAttribute;
	}

	public void setFileAttribute(FileAttribute fileAttribute)
	{
		this.fileAttribute = fileAttribute;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public String getSubPath()
	{
		return subPath;
	}

	public void setSubPath(String subPath)
	{
		this.subPath = subPath;
	}
}
