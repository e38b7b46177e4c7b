/*
 * Gives the fixed 64-byte header size of a delta file; the encoded disk spec starts right after
 * the header.
 */
package com.ixdaria.afc.vmware.vddk;

/**
 * Layout of a VDDK delta file: a fixed header, the encoded disk spec, then the data of the changed
 * areas.
 */
public class VddkDeltaFormat
{
	private static final int HEADER_SIZE = 64;

	/** Size of the fixed header in bytes. */
	public static long getHeaderSize()
	{
		return HEADER_SIZE;
	}
}
