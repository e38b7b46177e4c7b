/*
 * Describes one REST call and sends it through the service's Jersey client. send() first calls the
 * subclass's prepare(). It then puts the parameters in the query string when hasEntity() is false,
 * adds the auth header and the extra headers, and attaches buildEntity()'s body with its content
 * type. The response is returned whatever its status; the service decides how to read it.
 */
package com.ixdaria.afc.cloud.restclient;

import com.alrero.backupcmd.HttpMethod;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * One call to a storage service: the method, the URL (base URL plus relative path), query or
 * body parameters, headers and an optional stream. Subclasses say how the access token is sent
 * and how the body is built.
 */
public abstract class AbstractRequest
{
	protected final AbstractStorageService service;

	protected final HttpMethod method;

	protected final String baseUrl;

	protected final String relativePath;

	protected final Map<String, Object> parameters;

	protected final Map<String, Object> headers;

	protected String formFieldName;

	/**
	 * The caller's body stream. It is exposed to subclasses through getStream.
	 */
	private final InputStream stream;

	private MediaType contentType;

	private String boundary;

	protected AbstractRequest(AbstractStorageService service, HttpMethod method, String baseUrl, String relativePath, Map<String, Object> params, Map<String, Object> headers, InputStream entity, MediaType contentType)
	{
		this.service = service;
		this.method = method;
		this.baseUrl = baseUrl;
		this.relativePath = relativePath;
		// Null maps become empty mutable maps so that send() and subclasses can iterate or add to
		// them. Non-null maps are kept by reference.
		this.parameters = params == null ? new HashMap<String, Object>() : params;
		this.headers = headers == null ? new HashMap<String, Object>() : headers;
		this.stream = entity;
		this.contentType = contentType;
	}

	protected abstract void prepare();

	protected abstract String getAuthHeaderName();

	protected abstract String getAuthHeaderValue();

	protected abstract Object buildEntity() throws IOException;

	protected final InputStream getStream()
	{
		return stream;
	}

	protected final String getAccessToken()
	{
		return service.getAuthenticator().getAccessToken();
	}

	protected final void setContentType(MediaType contentType)
	{
		this.contentType = contentType;
	}

	public MediaType getContentType()
	{
		// Without an explicit type, the service's media type is used (JSON by default).
		return contentType != null ? contentType : getDefaultContentType();
	}

	protected final MediaType getDefaultContentType()
	{
		return service.getMediaType();
	}

	/**
	 * The multipart boundary of a form upload; null for other bodies.
	 */
	protected final void setHeaderValue(String boundary)
	{
		this.boundary = boundary;
	}

	protected final String getBoundary()
	{
		return boundary;
	}

	protected final String getFormFieldName()
	{
		return formFieldName;
	}

	/**
	 * Whether the parameters go into the body (PUT/POST/MOVE) rather than the query string (GET,
	 * DELETE, HEAD). The body itself is what buildEntity returns, for example the stream.
	 */
	public boolean hasEntity()
	{
		// An empty parameter map never counts as a body, even for PUT. For example, PUT with {a=1}
		// puts a in the body, while GET with {a=1} puts it in the query string.
		return !parameters.isEmpty() && method != HttpMethod.GET && method != HttpMethod.DELETE && method != HttpMethod.HEAD;
	}

	public final String getUrl()
	{
		// No relative path means the request goes to the base URL itself.
		if (relativePath == null || relativePath.length() == 0) {
			return baseUrl;
		}
		// Exactly one slash joins the parts, so both "/v1" and "/v1/" with "c" give "/v1/c".
		return baseUrl.endsWith("/") ? baseUrl + relativePath : baseUrl + "/" + relativePath;
	}

	/**
	 * Sends the request and returns the response, whatever its status.
	 */
	public ClientResponse send() throws IOException
	{
		// prepare runs before anything else is read, so the subclass can set the content type,
		// boundary, headers or parameters first.
		prepare();
		WebResource resource = service.client.resource(URI.create(getUrl()));
		if (!hasEntity()) {
			// Parameters with null values are skipped, and the others are sent as String.valueOf
			// text.
			for (Map.Entry<String, Object> e : parameters.entrySet()) {
				if (e.getValue() != null) {
					resource = resource.queryParam(e.getKey(), String.valueOf(e.getValue()));
				}
			}
		}
		WebResource.Builder builder = resource.getRequestBuilder();
		// When the subclass returns no token, no auth header is sent.
		String token = getAuthHeaderValue();
		if (token != null) {
			builder = builder.header(getAuthHeaderName(), token);
		}
		for (Map.Entry<String, Object> e : headers.entrySet()) {
			builder = builder.header(e.getKey(), e.getValue());
		}
		// The content type is set only when a body exists.
		Object entity = buildEntity();
		if (entity != null) {
			builder = builder.type(getContentType());
		}
		// The verb is sent by name, so only verbs the client's connector supports will work.
		return builder.method(method.name(), ClientResponse.class, entity);
	}
}
