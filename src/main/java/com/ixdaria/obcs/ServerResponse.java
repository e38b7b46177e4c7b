/*
 * An immutable holder of the server's error detail text, set once and returned unchanged.
 */
package com.ixdaria.obcs;

/**
 * Error answer of the backup server to a profile request, with the detail text the profile
 * exceptions show.
 */
public class ServerResponse
{
	private final String errorDetail;

	public ServerResponse(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}

	public String getErrorDetail()
	{
		return errorDetail;
	}
}
