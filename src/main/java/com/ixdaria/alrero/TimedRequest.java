/*
 * A connection whose debug flag and timeout handling are passed through to the endpoint it serves.
 */
package com.ixdaria.alrero;

public class TimedRequest extends WsConnection
{

	public TimedRequest(WsEndpoint endpoint, String url, int timeout)
	{
		super(endpoint, url, timeout);
	}

	@Override
	protected boolean isDebug()
	{
		return endpoint.isDebug();
	}

	@Override
	protected void onTimeout()
	{
		endpoint.onTimeout();
	}

}
