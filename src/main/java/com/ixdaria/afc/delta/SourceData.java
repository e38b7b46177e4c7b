/*
 * Supplies the previous version's checksums from either a list or a stream. getChecksumPairs
 * parses the stream once, drops it, and then returns the cached list. An empty list and a missing
 * source both give null, which callers must handle as having nothing to match.
 */
package com.ixdaria.afc.delta;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The previous version a delta is built against, given by its block checksums: a list in
 * memory, or a checksum stream written by {@link ChecksumPairList#write}.
 */
public class SourceData
{
	private ChecksumPairList pairs;
	private InputStream checksumStream;

	public SourceData(ChecksumPairList pairs)
	{
		this.pairs = pairs;
	}

	public SourceData(InputStream checksumStream)
	{
		this.checksumStream = checksumStream;
	}

	/** The checksums, read from the stream on first use; null when the previous version is empty. */
	public ChecksumPairList getChecksumPairs() throws IOException
	{
		if (pairs == null && checksumStream != null)
		{
			pairs = ChecksumPairList.read(new BufferedInputStream(checksumStream));
			// Dropped after parsing, so a second call never reads the spent stream again.
			checksumStream = null;
		}
		return pairs == null || pairs.isEmpty() ? null : pairs;
	}
}
