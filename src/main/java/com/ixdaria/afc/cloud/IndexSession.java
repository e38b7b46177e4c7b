/*
 * Describes a storage whose lookups go through a FileAttributeCache: attributes by path or by the
 * service's file id, tests whether a name under a directory id is a file or a folder, filtered
 * listings collected into a TempFileList, and reading block segments into a caller's byte array.
 * The type parameters tie the cache to the attribute and listing types this storage uses.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.cache.FileAttributeCache;
import com.ixdaria.afc.db.tmp.TempFileList;

import java.io.IOException;

/**
 * A storage read through a cache of its file attributes (F: the storage's attribute type, I: its
 * listing): the lookups by path or by the service's file id, the listings, and the segments of the
 * block files it holds.
 */
public interface IndexSession<F extends FileAttribute, I extends FileAttributeIterator>
{
	FileAttributeCache<F, I> getCache();

	/**
	 * Looks up by directory id and a name within it, not by full path.
	 */
	boolean isDir2(String dirId, String name) throws CloudException;

	boolean isFile2(String dirId, String name) throws CloudException;

	FileAttribute getFileAttribute(String fullPath) throws CloudServiceException;

	/** Reads the attribute of a file from the service by the file's id. */
	FileAttribute getFileAttributeById(String path, String fileId) throws CloudException;

	TempFileList<F> list(String dirName, boolean reverse, boolean includeDeleted, boolean includeIndexInfo, String regex, FileNameFilter filter);

	/** Refuses a segment that cannot be read (a negative offset or length). */
	default void checkSegment(SegmentInfo segment) throws CloudException
	{
		// Only the sign is checked: an offset or length of zero passes, e.g. offset -1 is refused.
		if (segment.getOffset() < 0 || segment.getLength() < 0)
		{
			throw new CloudException("[IndexSession.checkSegment] Invalid segment " + segment);
		}
	}

	SegmentPosition loadSegmentData(SegmentInfo segment, int fromCloud, int padSize, int segmentation, boolean useRemoteCache, byte[] out, int offset, SegmentSourceInfo source, SegmentCache cache) throws IOException;
}
