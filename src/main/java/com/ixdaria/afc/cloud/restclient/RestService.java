package com.ixdaria.afc.cloud.restclient;

import com.alrero.backup.CloudUtils;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base of the REST services on a RestClient (JAX-RS): builds each request through the subclass
 * (createRequest), sends it, and turns a 2xx answer into the asked type: nothing (Void), the body
 * as a String, the open body stream (InputStream, for the caller to close) or a JSON entity (a List
 * of elementType when a list is asked for); another status is an HttpResponseException. With
 * retry, a request that could not be sent is sent once more when it is retryable and idempotent.
 */
public abstract class RestService implements CloudStorage
{
	private final RestClient client;
	private final IAccessInfo accessInfo;
	private final boolean authenticated;
	private final boolean retry;

	protected RestService(RestClient client, IAccessInfo accessInfo, boolean authenticated, boolean retry)
	{
		this.client = client;
		this.accessInfo = accessInfo;
		this.authenticated = authenticated;
		this.retry = retry;
	}

	protected abstract RestServiceRequest createRequest(RestRequest command, String path, String name, Map<String, Object> query, Map<String, Object> headers, InputStream body, MediaType contentType, File file);

	public RestClient getClient()
	{
		return client;
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	public final boolean isAuthenticated()
	{
		return authenticated;
	}

	/** The type of answer asked for when the call names none. */
	public MediaType getMediaType()
	{
		return MediaType.APPLICATION_JSON_TYPE;
	}

	/** The token the requests send under their auth header; none by default. */
	public String getToken()
	{
		return null;
	}

	/** Sends command to path/names (the names joined as the last segments) and reads the answer as returnClass. */
	@SuppressWarnings("unchecked")
	public <T> T executeRequest(RestRequest command, Class<T> returnClass, Class elementType, String path, String[] names, Map<String, Object> query, Map<String, Object> headers, InputStream body, MediaType acceptType) throws RestClientException
	{
		RestServiceRequest request = createRequest(command, path, names == null || names.length == 0 ? null : String.join("/", names), query, headers, body, null, null);
		MediaType accept = acceptType != null ? acceptType : getMediaType();
		Response response;
		try {
			response = request.send(accept);
		} catch (ProcessingException e) {
			if (!(retry && request.isRetryable() && request.isIdempotent())) {
				throw new StorageServiceException("[" + getClass().getSimpleName() + ".executeRequest] " + command + " " + request.getUrl() + " failed: " + e.getMessage(), e);
			}
			try {
				response = request.send(accept);
			} catch (ProcessingException e2) {
				throw new StorageServiceException("[" + getClass().getSimpleName() + ".executeRequest] " + command + " " + request.getUrl() + " failed again: " + e2.getMessage(), e2);
			}
		}
		int status = response.getStatus();
		if (status < 200 || status >= 300) {
			String text = response.hasEntity() ? response.readEntity(String.class) : null;
			String reason = response.getStatusInfo().getReasonPhrase();
			response.close();
			throw new HttpResponseException(status, reason, text == null || text.length() == 0 ? reason : text);
		}
		if (returnClass == null || returnClass == Void.class) {
			response.close();
			return null;
		}
		if (returnClass == InputStream.class) {
			return (T) response.readEntity(InputStream.class);
		}
		String text = response.hasEntity() ? response.readEntity(String.class) : "";
		if (returnClass == String.class) {
			return (T) text;
		}
		try {
			if (elementType != null && List.class.isAssignableFrom(returnClass)) {
				return (T) CloudUtils.getMapper().readValue(text, CloudUtils.getMapper().getTypeFactory().constructCollectionType(List.class, elementType));
			}
			return CloudUtils.fromJson(text, returnClass);
		} catch (IOException e) {
			throw new StorageServiceException("[" + getClass().getSimpleName() + ".executeRequest] Cannot read " + returnClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
