package com.ixdaria.afc.cloud;

/**
 * A pre-allocated segment-position tuple indicating a failure.
 * 
 * @see SegmentPosition
 */
public class NoSegmentPosition extends SegmentPosition
{
	public NoSegmentPosition()
	{
		// Count -1 marks failure, and the segment is always null.
		super(null, -1);
	}

}
