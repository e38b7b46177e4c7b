/*
 * Reports a server that refused a connection because too many are open, with a fixed message.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The server refused the connection: too many connections open.
 */
public class TooManyConnectionsException extends CloudException
{
	public TooManyConnectionsException()
	{
		super("Too many connections to the server");
	}
}
