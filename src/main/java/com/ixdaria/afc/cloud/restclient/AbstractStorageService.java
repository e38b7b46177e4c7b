/*
 * Runs REST calls for the storage subclasses. The execute overloads fill missing arguments with
 * null and join the path segments. The subclass's createRequest builds the request, and
 * readResponse turns the answer into Void, String, an open InputStream or JSON entities. Failures
 * become StorageServiceException, or HttpResponseException for non-2xx statuses, and the request
 * wrappers convert both to StorageException. authenticate() must succeed before isAuthenticated()
 * reports true.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.alrero.backup.CloudUtils;
import com.alrero.backup.StorageException;
import com.alrero.backupcmd.HttpMethod;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Base of the REST storage services: holds the authenticator and its HTTP client, and sends
 * requests built by the subclass (createRequest), turning the response into the asked type:
 * Void (nothing), String (the body), InputStream (the open body, for the caller to close), or a
 * JSON entity (a List of elementType when a list is asked for).
 */
public abstract class AbstractStorageService implements CloudStorage
{
	protected final Authenticator authenticator;

	protected final AbstractRemoteAccessInfo accessInfo;

	protected final Client client;

	/**
	 * Set only by authenticate(), and only after a token has been obtained.
	 */
	private boolean authenticated = false;

	protected AbstractStorageService(Authenticator authenticator, AbstractRemoteAccessInfo accessInfo)
	{
		this.authenticator = authenticator;
		this.accessInfo = accessInfo;
		// The client is taken once from the authenticator, so every request shares its proxy and
		// connection settings.
		this.client = authenticator.getClient();
	}

	protected abstract AbstractRequest createRequest(HttpMethod method, String baseUrl, String relativePath, Map<String, Object> params, Map<String, Object> headers, InputStream entity, MediaType contentType);

	public Authenticator getAuthenticator()
	{
		return authenticator;
	}

	public MediaType getMediaType()
	{
		return MediaType.APPLICATION_JSON_TYPE;
	}

	public final boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Obtains an access token and the user's data (returned); fails when the service refuses the
	 * credentials.
	 */
	public Object authenticate() throws StorageServiceException
	{
		// The flag is reset first, so any failure below leaves it false.
		authenticated = false;
		String token;
		try {
			token = authenticator.getAccessToken();
		} catch (RuntimeException e) {
			// Runtime failures from the token fetch, such as IdentitySession's refresh errors,
			// become an HttpResponseException with status 0. When the exception has no message,
			// its toString() is used instead.
			throw new HttpResponseException(0, null, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		if (token == null) {
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".authenticate] No access token was granted");
		}
		authenticated = true;
		// The base version returns null, so authenticate() yields null unless a subclass overrides
		// fetchUserData.
		return fetchUserData();
	}

	public Object fetchUserData() throws StorageServiceException
	{
		return null;
	}

	protected final Object execute(HttpMethod method, Class type, String url, String[] paths) throws StorageServiceException
	{
		return execute(method, type, null, url, paths, null, null, null);
	}

	protected final Object execute(HttpMethod method, Class type, Class elementType, String url, String[] paths) throws StorageServiceException
	{
		return execute(method, type, elementType, url, paths, null, null, null);
	}

	protected final Object execute(HttpMethod method, Class type, Class elementType, String url, String[] paths, Map<String, Object> params) throws StorageServiceException
	{
		return execute(method, type, elementType, url, paths, params, null, null);
	}

	protected final Object execute(HttpMethod method, Class type, Class elementType, String url, String[] paths, Map<String, Object> params, Map<String, Object> headers) throws StorageServiceException
	{
		return execute(method, type, elementType, url, paths, params, headers, null);
	}

	protected final Object execute(HttpMethod method, Class type, Class elementType, String url, String[] paths, Map<String, Object> params, Map<String, Object> headers, InputStream entity) throws StorageServiceException
	{
		if (url == null) {
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".execute] No service URL");
		}
		// Segments are joined with '/' without encoding, so {"a","b c"} gives "a/b c". Null or
		// empty paths give "", which makes the request use the bare URL.
		StringBuilder path = new StringBuilder();
		if (paths != null) {
			for (String p : paths) {
				if (path.length() > 0) path.append('/');
				path.append(p);
			}
		}
		// The service's media type is passed as the default content type of every request.
		AbstractRequest request = createRequest(method, url, path.toString(), params, headers, entity, getMediaType());
		ClientResponse response;
		try {
			response = request.send();
		} catch (IOException e) {
			// The message includes the method and the full URL of the failed request.
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".execute] " + method + " " + request.getUrl() + " failed: " + e.getMessage(), e);
		} catch (ClientHandlerException e) {
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".execute] " + method + " " + request.getUrl() + " failed: " + e.getMessage(), e);
		}
		return readResponse(response, type, elementType);
	}

	private Object readResponse(ClientResponse response, Class type, Class elementType) throws StorageServiceException
	{
		int status = response.getStatus();
		// For any status outside 200–299, the body is read as the message, or the reason phrase is
		// used when the body is empty. The response is closed before throwing.
		if (status < 200 || status >= 300) {
			String body = response.hasEntity() ? response.getEntity(String.class) : null;
			String reason = response.getStatusInfo() == null ? null : response.getStatusInfo().getReasonPhrase();
			response.close();
			throw new HttpResponseException(status, reason, body == null || body.length() == 0 ? reason : body);
		}
		// Void, a null type, or status 204 closes the response and returns "" when String was
		// asked for, null otherwise. A 204 asked for as a JSON type therefore also yields null.
		if (type == null || type == Void.class || status == 204) {
			response.close();
			return type == String.class ? "" : null;
		}
		if (type == InputStream.class) {
			// The response stays open here, and the caller must close the stream.
			return response.getEntityInputStream();
		}
		// A response without a body is read as "".
		String body = response.hasEntity() ? response.getEntity(String.class) : "";
		if (type == String.class) {
			return body;
		}
		try {
			if (elementType != null && List.class.isAssignableFrom(type)) {
				// An empty body gives an empty list rather than a parse error.
				if (body.length() == 0) return new java.util.ArrayList<Object>();
				return CloudUtils.getMapper().readValue(body, CloudUtils.getMapper().getTypeFactory().constructCollectionType(List.class, elementType));
			}
			// Any other type is parsed from JSON, and a parse failure becomes
			// StorageServiceException.
			return CloudUtils.fromJson(body, type);
		} catch (IOException e) {
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".execute] Cannot read " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	protected final <T> T request(HttpMethod method, Class<T> type, String url, String[] paths) throws StorageException
	{
		return request(method, type, null, url, paths, null);
	}

	protected final <T> T request(HttpMethod method, Class<T> type, Class elementType, String url, String[] paths, Map<String, Object> params) throws StorageException
	{
		try {
			return (T) execute(method, type, elementType, url, paths, params, null, null);
		} catch (StorageServiceException e) {
			// HTTP errors are wrapped too, so their status code is only reachable through the
			// cause.
			throw storageException(e);
		}
	}

	protected final <T> T request(HttpMethod method, Class<T> type, Class elementType, String url, String[] paths, Map<String, Object> params, Map<String, Object> headers, InputStream entity) throws StorageException
	{
		try {
			return (T) execute(method, type, elementType, url, paths, params, headers, entity);
		} catch (StorageServiceException e) {
			throw storageException(e);
		}
	}

	private static StorageException storageException(StorageServiceException e)
	{
		return new StorageException(e.getMessage(), e);
	}
}
