/*
 * Reports a request made to a storage in the wrong state, carrying only a message.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage that is not in the state the request needs (e.g. not opened, already closed).
 */
public class StateException extends CloudException
{
	public StateException(String msg)
	{
		super(msg);
	}
}
