package com.ixdaria.afc.cloud.restclient;

import com.alrero.backupcmd.HttpMethod;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * AbstractRequest for OpenstackStorageService which requires X-Auth-Token header.
 *
 */
public final class AuthTokenRequest extends AbstractRequest {

	/**
	 * Constructor for AuthTokenRequest
	 * @param service OpenStackStorageService
	 * @param method http method
	 * @param baseUrl http base url
	 * @param relativePath http relative path
	 * @param params http query parameters
	 * @param headers http headers
	 * @param entity http stream
	 * @param contentType http content type
	 */
	public AuthTokenRequest(final AbstractStorageService service, final HttpMethod method, final String baseUrl, final String relativePath, final Map<String, Object> params, final Map<String, Object> headers, final InputStream entity, final MediaType contentType) {
		super(service, method, baseUrl, relativePath, params, headers, entity, contentType);
	}

	@Override
	protected final void prepare() {
		// A PUT with a body is sent as octet-stream. Every other request keeps the content type it
		// already has.
		if (this.method == HttpMethod.PUT && this.getStream() != null)
			setContentType(MediaType.APPLICATION_OCTET_STREAM_TYPE);
	}

	@Override
	protected final String getAuthHeaderName() {
		return "X-Auth-Token";
	}

	@Override
	protected final String getAuthHeaderValue() {
		// The raw token is sent without a "Bearer " prefix.
		return getAccessToken();
	}

	@Override
	protected final Object buildEntity() {
		// The stream is passed through unchanged for every method and may be null.
		return getStream();
	}

	@Override
	public final boolean hasEntity() {
		// Always false, even when buildEntity returns a stream.
		return false;
	}
}
