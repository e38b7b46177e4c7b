/*
 * Carries the failure message and, when the shop sent one, a status; the one-argument constructor
 * leaves the status null.
 */
package com.ixdaria.alrero;

/**
 * The shop refused a request or answered with a failure status.
 */
public class ShopException extends Exception
{
	private final String status;

	public ShopException(String message)
	{
		this(null, message);
	}

	public ShopException(String status, String message)
	{
		super(message);
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}
}
