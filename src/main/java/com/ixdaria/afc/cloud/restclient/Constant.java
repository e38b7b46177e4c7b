/*
 * Holds the REST verb enum in a class that cannot be instantiated.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * Constants of the REST clients.
 */
public final class Constant
{
	private Constant()
	{
	}

	/**
	 * The HTTP verb of a REST request.
	 */
	public enum RestRequest
	{
		GET,
		POST,
		PUT,
		PATCH,
		DELETE
	}
}
