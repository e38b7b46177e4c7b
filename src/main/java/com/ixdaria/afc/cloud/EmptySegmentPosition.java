package com.ixdaria.afc.cloud;

/**
 * A pre-allocated segment-position tuple indicating a placeholder for an
 * empty segment.
 *
 * @see SegmentPosition
 */
public class EmptySegmentPosition extends SegmentPosition
{
	public EmptySegmentPosition()
	{
		// Count 0 tells empty apart from failure, which uses -1.
		super(null, 0);
	}
}
