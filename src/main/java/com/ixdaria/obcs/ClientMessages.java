/*
 * An ErrorMessages subclass whose private constructor passes the name
 * "com.ixdaria.obcs.ErrorMessages" to its parent.
 */
package com.ixdaria.obcs;

/**
 * Second name of {@link ErrorMessages}: ClientMessages.INSTANCE is the same single instance.
 */
public class ClientMessages extends ErrorMessages
{
	private ClientMessages()
	{
		super("com.ixdaria.obcs.ErrorMessages");
	}
}
