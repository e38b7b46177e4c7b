/*
 * Collects changed ranges in insertion order as two-element arrays; nothing merges, sorts or
 * rejects overlapping or duplicate ranges.
 */
package com.ixdaria.afc.delta;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte ranges of a file known to have changed since its previous version.
 */
public class DeltaChanges
{
	private final List<long[]> ranges = new ArrayList<long[]>();

	public void add(long offset, long length)
	{
		ranges.add(new long[] { offset, length });
	}

	/** Each element is { offset, length }. */
	public List<long[]> getRanges()
	{
		// Returns the live list, not a copy, so callers see later additions and can alter it.
		return ranges;
	}
}
