/*
 * An IOException, so it travels through ordinary I/O paths while still letting a caller recognise
 * a range that the parent disk holds.
 */
package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * The asked range of a differencing disk is held by its parent disk.
 */
public class VirtualHardDisk$DataInParentExpt extends IOException
{
	public VirtualHardDisk$DataInParentExpt(String msg)
	{
		super(msg);
	}
}
