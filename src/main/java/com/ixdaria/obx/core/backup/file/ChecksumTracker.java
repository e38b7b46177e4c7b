/*
 * Keeps a concurrent per-path map of the CRC32 objects recorded for transferred files. A static
 * check compares a rebuilt file's length and CRC with the expected ones and throws
 * IndexCorruptedException at the first mismatch.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.cloud.IndexCorruptedException;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * The CRC32 of the data of each file a transfer moved (by the path of the local file), and the
 * check of a rebuilt index file against the size and CRC it must have.
 */
public class ChecksumTracker
{
	/**
	 * The map is concurrent, so transfers on several threads can record and read checksums at
	 * once. A later record for the same path replaces the earlier one.
	 */
	private final Map<String, Checksum> checksums = new ConcurrentHashMap<String, Checksum>();

	/** A tracker for the transfers of the project's index. */
	public ChecksumTracker(ProjectInfo project)
	{
	}

	/** Records the CRC32 of the data of the file at the path. */
	public void record(String path, CRC32 crc)
	{
		// A null path or crc makes ConcurrentHashMap throw NullPointerException. The CRC32 object
		// is held by reference, so updates made to it after recording show through getChecksum.
		checksums.put(path, crc);
	}

	/** The CRC32 of the data of the file at the path, null when none was recorded. */
	public Checksum getChecksum(String path)
	{
		return checksums.get(path);
	}

	/**
	 * Checks a rebuilt file: its length must be the expected size and its CRC32 the expected one
	 * (crcMode); a mismatch means the file is corrupted.
	 */
	public static void verify(ProjectInfo project, String path, long length, long expectedSize, int crc, int crcMode) throws IndexCorruptedException
	{
		// Size is checked before CRC. For example, length 1000 against an expected 1024 throws
		// here, before any CRC comparison.
		if (length != expectedSize)
		{
			throw new IndexCorruptedException("Index file \"" + path + "\" has " + length + " bytes, expected " + expectedSize);
		}
		if (crc != crcMode)
		{
			// Integer.toHexString prints the unsigned form, so a crc of -1 shows as ffffffff in
			// the message.
			throw new IndexCorruptedException("Index file \"" + path + "\" has CRC " + Integer.toHexString(crc) + ", expected " + Integer.toHexString(crcMode));
		}
	}
}
