package com.ixdaria.afc.cloud;

/**
 * A segment together with its position count.
 */
public class SegmentPosition
{
	/** Segment corresponding to position {@link #count}. */
	public SegmentInfo segment; 
	/** Position count of the segment. */
	public int count;

	public SegmentPosition(SegmentInfo segment, int count)
	{
		// A null segment with count 0 marks an empty segment, and count -1 marks a failure.
		this.segment = segment;
		this.count = count;
	}

}
