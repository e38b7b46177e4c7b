/*
 * Reports an FTP server that refuses passive mode, as a CloudException.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The FTP server does not support passive mode; its reply is the message.
 */
public class PassiveModeNotSupportedException extends CloudException
{
	public PassiveModeNotSupportedException(String reply)
	{
		// A null reply leaves only the fixed text; any other reply follows it after a colon.
		super("Passive mode not supported by the FTP server" + (reply == null ? "" : ": " + reply));
	}
}
