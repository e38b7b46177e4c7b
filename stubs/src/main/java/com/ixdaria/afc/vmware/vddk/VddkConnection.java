package com.ixdaria.afc.vmware.vddk;

/**
 * Stand-in for a VDDK (native library) connection to a virtual machine. VDDK is unavailable on
 * this platform, so no connection is ever made.
 */
public class VddkConnection
{
	private VddkConnection()
	{
	}
}
