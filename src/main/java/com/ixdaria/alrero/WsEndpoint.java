/*
 * Web service handler that keeps the URL given at construction and reports it through getUrl.
 */
package com.ixdaria.alrero;

public abstract class WsEndpoint extends WsHandler
{
	private String url;

	public WsEndpoint(String url)
	{
		super();
		this.url = url;
	}

	@Override
    protected String getUrl()
    {
	    return url;
    }

	
}
