package com.ixdaria.afc.cloud;

/**
 * Represents segment information and 'at position' when failure occurred.
 * 
 */
public class SegmentFailure
{
	public final SegmentInfo segment;
	public final int index;
	public final Throwable cause;

	/**
	 * All fields are final. index is the position at which the failure occurred.
	 */
	public SegmentFailure(SegmentInfo segment, int index, Throwable cause)
	{
		this.segment = segment;
		this.index = index;
		this.cause = cause;
	}

}
