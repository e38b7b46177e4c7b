/*
 * Checks the block-file cache behind a cached cloud manager by reading the same three-byte segment
 * three times through one shared CloudSourceInfoCache. The anonymous manager serves whatever bytes
 * the stored field holds at the moment of each storage read, so a read that still returns the old
 * bytes after that field changes shows the block came from the cache. The source object's flag
 * decides whether the cache is cleared before the read. Since the manager's class changes the
 * order of the JVM's security providers, the BouncyCastle position is saved before all tests and
 * put back after them.
 */
package com.ixdaria.afc.cloud.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeIterator;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.SegmentInfo;
import com.ixdaria.afc.cloud.SegmentSourceInfo;
import com.ixdaria.afc.db.tmp.TempStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Segments read through the block-file cache of a cached manager: a block file is read from the
 * storage once, and read again when the source asks for its cache to be cleared.
 */
class CachedSegmentTest
{
	@TempDir
	File dir;

	/** Where BouncyCastle was among the security providers (1 first, 0 absent) before the cached manager's class moved it first. */
	private static int bcPosition;

	@BeforeAll
	static void saveProviders()
	{
		// indexOf gives -1 when no BC provider is registered, so the stored value is 0 for
		// "absent"; a provider at index 0 becomes 1, matching the 1-based position that
		// insertProviderAt takes.
		bcPosition = Arrays.asList(Security.getProviders()).indexOf(Security.getProvider("BC")) + 1;
	}

	@AfterAll
	static void restoreProviders()
	{
		// The provider object is fetched before it is removed so that it can be inserted again at
		// its old place; when it was absent before the tests, the removal alone restores the
		// earlier list.
		Provider bc = Security.getProvider("BC");
		Security.removeProvider("BC");
		if (bcPosition > 0) Security.insertProviderAt(bc, bcPosition);
	}

	/** The block file's data in the storage. */
	private byte[] stored;

	/**
	 * Only getInputStream does real work here: each call wraps the current stored array, so every
	 * storage read sees the latest bytes, and the listing and lookup methods return null because
	 * the segment read does not need them.
	 */
	private final AbstractCachedCloudManager<FileAttribute, FileAttributeIterator> manager = new AbstractCachedCloudManager<FileAttribute, FileAttributeIterator>() {
		protected FileAttributeIterator<FileAttribute, FileAttributeIterator> listFiles(String path, boolean bReverse, boolean bFetchInfo, boolean bFetchIndexInfo, boolean bContinuousScan, String fileID, boolean followLink, String filter, FileNameFilter fileFilter)
		{
			return null;
		}

		public IAccessInfo getAccessInfo()
		{
			return null;
		}

		public FileAttribute getFileAttributeById(String path, String fileId)
		{
			return null;
		}

		public InputStream getInputStream(String parent, String name)
		{
			return new ByteArrayInputStream(stored);
		}
	};

	private String read(SegmentSourceInfo source, CloudSourceInfoCache cache) throws Exception
	{
		// A fresh SegmentInfo is built on every call, so nothing cached can live in it; whatever
		// is remembered between reads is held by the cache passed in or by the manager.
		SegmentInfo segment = new SegmentInfo(0, 0, false, 0L, 3, 3, "job1", 1, 0, 1L, (byte) 0, -1L, null, (byte) 0, null, (byte) 0, 0, 0L, 0L, 1L, 3, true);
		byte[] out = new byte[3];
		// The three bytes are copied into out starting at offset 0, and the returned count has to
		// be 3, or the string built from out would include unfilled zero bytes.
		assertEquals(3, manager.loadSegmentData(segment, 0, 0, 3, false, out, 0, source, cache).count);
		return new String(out, "UTF-8");
	}

	@Test
	void clearCacheReadsTheBlockAgain() throws Exception
	{
		// One cache, with its temporary storage under the test's temp directory, is shared by all
		// three reads; a new cache per read would make the second read fetch "new" as well.
		CloudSourceInfoCache cache = new CloudSourceInfoCache(10, new TempStorage(dir));
		stored = "old".getBytes("UTF-8");
		assertEquals("old", read(new SegmentSourceInfo("blocks", false), cache));
		stored = "new".getBytes("UTF-8");
		// Storage now holds "new", but the answer is still "old" because the block file is served
		// from the cache filled by the first read.
		assertEquals("old", read(new SegmentSourceInfo("blocks", false), cache));
		// The source's second argument set to true asks for the cache to be cleared, so this read
		// goes back to storage and picks up "new".
		assertEquals("new", read(new SegmentSourceInfo("blocks", true), cache));
	}
}
