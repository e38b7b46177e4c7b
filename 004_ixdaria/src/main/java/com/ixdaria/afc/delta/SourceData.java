package com.ixdaria.afc.delta;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The previous version a delta is built against, given by its block checksums: a list in
 * memory, or a checksum file written by {@link ChecksumPairList#write}.
 */
public class SourceData
{
	private ChecksumPairList pairs;
	private final File checksumFile;

	public SourceData(ChecksumPairList pairs)
	{
		this.pairs = pairs;
		this.checksumFile = null;
	}

	public SourceData(File checksumFile)
	{
		this.checksumFile = checksumFile;
	}

	/** The checksums, read from the file on first use; null when the previous version is empty. */
	public ChecksumPairList getChecksumPairs() throws IOException
	{
		if (pairs == null && checksumFile != null)
		{
			try (InputStream in = new BufferedInputStream(new FileInputStream(checksumFile)))
			{
				pairs = ChecksumPairList.read(in);
			}
		}
		return pairs == null || pairs.isEmpty() ? null : pairs;
	}
}
