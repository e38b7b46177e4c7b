/*
 * Immutable holder of a REST response's status, headers and unread body stream; header lookup
 * ignores case.
 */
package com.ixdaria.afc.cloud.restclient;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A response of a REST call: the status, the headers and the open body, which the caller reads
 * and closes.
 */
public final class RestResponse
{
	private final int status;

	private final Map<String, List<String>> headers;

	private final InputStream body;

	public RestResponse(int status, Map<String, List<String>> headers, InputStream body)
	{
		this.status = status;
		this.headers = headers;
		this.body = body;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * The first value of the header (names compared without case), or null.
	 */
	public String getHeader(String name)
	{
		// A null header map, a null name key or an empty value list is skipped, so lookup ends in
		// null rather than failing; the first matching entry with a value wins, e.g.
		// "content-type" finds "Content-Type".
		if (headers != null) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
		}
		return null;
	}

	public InputStream getInputStream()
	{
		return body;
	}
}
