/*
 * Jersey ClientResponse built over an HttpURLConnection. It decides whether a body exists from the
 * request method and the connection's Content-Length, and describes itself as method, URL and
 * status.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.ws.rs.core.Response;

/**
 * A HTTP client response class.
 **/
final class HttpClientResponse extends ClientResponse
{
	private final String method;
	
	private final HttpURLConnection conn;
	
	HttpClientResponse(JerseyClientHandler ch, Response.StatusType status, InputStream entity, String method, InBoundHeaders headers, HttpURLConnection conn)
	{
		super(status, headers, entity, ch.getMessageBodyWorkers());
		this.method = method;
		this.conn = conn;
	}

	@Override
	public final boolean hasEntity()
	{
		// A HEAD response never has a body, whatever its headers say.
		if (!method.equals("HEAD"))
		{
			InputStream inputStream = this.getEntityInputStream();
			if (inputStream != null)
			{
				int contentLength = conn.getContentLength();
				// -1 means the length is unknown, for example with a chunked body, so a body is
				// assumed; 0 means there is none.
				if (contentLength > 0 || contentLength == -1)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public final String toString() 
	{
		return conn.getRequestMethod() + " " + conn.getURL() + " returned a response status of " + this.getStatus() + " " + this.getStatusInfo();

    }
}
