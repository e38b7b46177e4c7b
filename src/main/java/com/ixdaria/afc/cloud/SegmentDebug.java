/*
 * Reads the system property once, at class load; only the value "true", in any letter case, turns
 * the flag on.
 */
package com.ixdaria.afc.cloud;

/**
 * The debug flag of the segment cache (-Dcom.ixdaria.afc.cloud.SegmentDebug=true).
 */
public final class SegmentDebug
{
	public static final boolean enabled = Boolean.getBoolean("com.ixdaria.afc.cloud.SegmentDebug");

	private SegmentDebug()
	{
	}
}
