/*
 * A TransferMonitor built with false as its flag and the caller's id.
 */
package com.ixdaria.afc.cloud;

/**
 * Watches the transfer of single named files (not a folder mirror).
 */
public class FileTransferMonitor extends TransferMonitor
{
	public FileTransferMonitor(String callerId)
	{
		super(false, callerId);
	}
}
