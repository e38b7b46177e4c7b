/*
 * Adds no state or behaviour to SourceData; only the subclass type marks the checksums as
 * presorted, and both constructors pass straight through.
 */
package com.ixdaria.afc.delta;

import java.io.InputStream;

/**
 * Source data whose checksums are already sorted by the comparator of their kind, so the
 * builder neither sorts nor indexes them and finds matches by binary search.
 */
public class PresortedSourceData extends SourceData
{
	public PresortedSourceData(ChecksumPairList pairs)
	{
		super(pairs);
	}

	public PresortedSourceData(InputStream checksumStream)
	{
		super(checksumStream);
	}
}
