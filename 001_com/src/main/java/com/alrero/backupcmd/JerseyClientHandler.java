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

/**
 * The Jersey client handler of the REST clients: each request goes over its own
 * HttpURLConnection, and the answer is an HttpClientResponse reading that connection.
 */
public class JerseyClientHandler extends TerminatingClientHandler
{
	public ClientResponse handle(ClientRequest request) throws ClientHandlerException
	{
		try
		{
			final HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
			conn.setRequestMethod(request.getMethod());
			for (Iterator it = request.getHeaders().entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();)
				{
					conn.addRequestProperty((String) e.getKey(), ClientRequest.getHeaderValue(v.next()));
				}
			}
			if (request.getEntity() != null)
			{
				conn.setDoOutput(true);
				writeRequestEntity(request, new RequestEntityWriterListener()
				{
					public void onRequestEntitySize(long size)
					{
						if (size > 0) conn.setFixedLengthStreamingMode(size);
					}

					public OutputStream onGetOutputStream() throws IOException
					{
						return conn.getOutputStream();
					}
				});
			}
			int code = conn.getResponseCode();
			InBoundHeaders headers = new InBoundHeaders();
			for (Iterator it = conn.getHeaderFields().entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null) headers.put((String) e.getKey(), (List) e.getValue());
			}
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new HttpClientResponse(this, ResponseImpl.toStatusType(code), in != null ? in : new ByteArrayInputStream(new byte[0]),
				request.getMethod(), headers, conn);
		}
		catch (IOException e)
		{
			throw new ClientHandlerException(e);
		}
	}
}
