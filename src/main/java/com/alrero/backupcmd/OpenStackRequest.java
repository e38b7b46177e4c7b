/*
 * Supplies RestRequestBuilder's hooks for Swift: prepare does nothing, the auth header carries the
 * access token exactly as given, and isBodyless is false for every method. The body is the stream
 * passed to the constructor, which may be null.
 */
package com.alrero.backupcmd;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * A Swift request of OpenStackStorageService: every method, GET and DELETE too, carries the
 * Keystone token in the X-Auth-Token header (Swift takes no token in the URL); the body is the
 * request's stream, if any.
 */
final class OpenStackRequest extends RestRequestBuilder
{
	OpenStackRequest(RestService service, HttpMethod method, String resource, String accessToken, Map queryParams, Map headers, InputStream stream, MediaType contentType)
	{
		super(service, method, resource, accessToken, queryParams, headers, stream, contentType);
	}

	@Override
	protected void prepare()
	{
	}

	@Override
	public boolean isBodyless()
	{
		return false;
	}

	@Override
	protected String getAuthHeaderName()
	{
		return "X-Auth-Token";
	}

	@Override
	protected String getAuthHeaderValue()
	{
		return getAccessToken();
	}

	@Override
	protected Object getBody()
	{
		return getStream();
	}
}
