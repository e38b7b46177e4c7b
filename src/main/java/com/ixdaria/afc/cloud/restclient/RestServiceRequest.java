/*
 * Builds and sends one JAX-RS request for a RestService. send lets the subclass prepare the body,
 * joins path and name into the URL, adds the non-null query parameters and headers, then the token
 * under the subclass's header name, and finally calls the verb with or without an entity. The HTTP
 * client comes from the service, so all its requests share one client.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * One request of a RestService: the verb, the service path and the call's name (its last path
 * segment), query parameters, headers and a body (a stream or a file). Subclasses say how the body
 * is typed and sent and under which header the service's token goes.
 */
public abstract class RestServiceRequest
{
	protected final RestService client;
	protected final RestRequest requestMethod;
	protected final String path;
	protected final String name;
	protected final Map<String, Object> query;
	protected final Map<String, Object> headers;
	/**
	 * Sent in preference to the file when both are set; see getBodyEntity.
	 */
	private final InputStream body;
	private final File file;
	/**
	 * Not final: prepareBody may set it before getEntity reads it.
	 */
	private MediaType contentType;

	protected RestServiceRequest(RestService client, RestRequest command, String path, String name, Map<String, Object> query, Map<String, Object> headers, InputStream body, MediaType contentType)
	{
		this(client, command, path, name, query, headers, body, contentType, null);
	}

	protected RestServiceRequest(RestService client, RestRequest command, String path, String name, Map<String, Object> query, Map<String, Object> headers, InputStream body, MediaType contentType, File file)
	{
		this.client = client;
		this.requestMethod = command;
		this.path = path;
		this.name = name;
		this.query = query;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
		this.file = file;
	}

	/** Sets the body's content type before the request is sent. */
	protected abstract void prepareBody();

	protected abstract String getAuthHeaderName();

	protected abstract String getAuthToken();

	/** The body as it is sent, or null for none. */
	protected abstract Entity getEntity();

	/** Whether a request that could not be sent may be sent again (when also idempotent). */
	public boolean isRetryable()
	{
		return true;
	}

	public boolean isIdempotent()
	{
		// Only POST and PATCH count as non-idempotent; every other verb of RestRequest may be
		// repeated.
		return requestMethod != RestRequest.POST && requestMethod != RestRequest.PATCH;
	}

	public MediaType getContentType()
	{
		return contentType;
	}

	protected void setContentType(MediaType contentType)
	{
		this.contentType = contentType;
	}

	/** The stream (else the file) as a body of the content type, null when there is neither. */
	protected Entity getBodyEntity()
	{
		// Without a content type the body goes as application/octet-stream.
		MediaType type = contentType != null ? contentType : MediaType.APPLICATION_OCTET_STREAM_TYPE;
		if (body != null)
			return Entity.entity(body, type);
		return file != null ? Entity.entity(file, type) : null;
	}

	/** The service's token (null: none is sent). */
	protected String getToken()
	{
		return client.getToken();
	}

	/** The request's URL: the path, then the call's name as its last segment. */
	public String getUrl()
	{
		// Example: path "/v1/acct" and name "obj" give "/v1/acct/obj"; path "/v1/acct/" gives the
		// same, and a null or empty name leaves the path alone.
		return name == null || name.length() == 0 ? path : path + (path.endsWith("/") ? "" : "/") + name;
	}

	/** Sends the request, asking for the given type of answer; the response is returned whatever its status. */
	public Response send(MediaType accept)
	{
		// Runs first so the content type it sets is in place when getEntity builds the body below.
		prepareBody();
		WebTarget target = client.getClient().getHttpClient().target(getUrl());
		if (query != null) {
			for (Map.Entry<String, Object> e : query.entrySet()) {
				// Null values are dropped rather than sent as empty parameters; the header loop
				// below does the same.
				if (e.getValue() != null) target = target.queryParam(e.getKey(), e.getValue());
			}
		}
		Invocation.Builder builder = accept == null ? target.request() : target.request(accept);
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				if (e.getValue() != null) builder = builder.header(e.getKey(), e.getValue());
			}
		}
		String token = getAuthToken();
		// Added after the custom headers; a null token sends no auth header at all.
		if (token != null) builder = builder.header(getAuthHeaderName(), token);
		Entity entity = getEntity();
		// The enum constant's name is used as the HTTP verb, so constants must be spelled as the
		// verbs are.
		return entity == null ? builder.method(requestMethod.name()) : builder.method(requestMethod.name(), entity);
	}
}
