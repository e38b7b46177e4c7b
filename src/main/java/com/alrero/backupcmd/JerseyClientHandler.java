/*
 * Opens a new connection for each request and sends its headers either at once or, when there is
 * an entity, on its first write. It then reads status, headers and body into a response that keeps
 * the connection.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.TerminatingClientHandler;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.spi.factory.ResponseImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The Jersey client handler of the REST clients: each request goes over its own
 * HttpURLConnection (its headers committed when the entity starts, StreamingOutputStream), and the
 * answer is an HttpClientResponse reading that connection.
 */
public class JerseyClientHandler extends TerminatingClientHandler
{
	/** Sends the request's headers on the connection. */
	void commit(MultivaluedMap<String, Object> headers, HttpURLConnection conn)
	{
		for (Map.Entry<String, List<Object>> e : headers.entrySet())
		{
			for (Object v : e.getValue())
			{
				// addRequestProperty keeps every value of a repeated header as its own line, where
				// setRequestProperty would keep only the last.
				conn.addRequestProperty(e.getKey(), ClientRequest.getHeaderValue(v));
			}
		}
	}

	public ClientResponse handle(ClientRequest request) throws ClientHandlerException
	{
		try
		{
			final HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
			conn.setRequestMethod(request.getMethod());
			final ClientContext context = new ClientContext(request, conn, this);
			if (request.getEntity() == null)
			{
				commit(request.getHeaders(), conn);
			}
			else
			{
				conn.setDoOutput(true);
				writeRequestEntity(request, new RequestEntityWriterListener()
				{
					public void onRequestEntitySize(long size)
					{
						// A known positive size streams the body with that length. An unknown or
						// zero size leaves the connection's default mode, which buffers the whole
						// body before sending.
						if (size > 0) conn.setFixedLengthStreamingMode(size);
					}

					public OutputStream onGetOutputStream() throws IOException
					{
						// the headers go out on the first write, once the entity writer has set them
						return new StreamingOutputStream(context);
					}
				});
			}
			int code = conn.getResponseCode();
			InBoundHeaders headers = new InBoundHeaders();
			for (Iterator it = conn.getHeaderFields().entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				// The null key is the status line, whose code is already held in code.
				if (e.getKey() != null) headers.put((String) e.getKey(), (List) e.getValue());
			}
			// getInputStream throws for an error status, so 400 and above read the error stream.
			// When that is null too, an empty stream is given, so the response always has a body
			// stream.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new HttpClientResponse(this, ResponseImpl.toStatusType(code), in != null ? in : new ByteArrayInputStream(new byte[0]),
				request.getMethod(), headers, conn);
		}
		catch (IOException e)
		{
			// Connection and I/O failures reach the caller as ClientHandlerException, with the
			// cause kept.
			throw new ClientHandlerException(e);
		}
	}
}
