/*
 * Builds one REST request for a storage service that sends files as multipart form data and other
 * payloads as JSON, and authenticates with a bearer token. Each override checks the HTTP method,
 * and for POST also whether a stream is set. So one instance yields either a multipart body with
 * one file part, a JSON text of the query parameters, or no body, and its content type is chosen
 * to match.
 */
package com.ixdaria.afc.cloud.restclient;

import com.alrero.backupcmd.HttpMethod;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * AbstractRequest implementation for file upload.
 *
 */
public final class FileUploadRequest extends AbstractRequest {

	/**
	 * Constructor for FileUploadRequest.
	 * @param service StorageService for file upload
	 * @param method http method
	 * @param baseUrl http base url
	 * @param relativePath http relative path
	 * @param params http query parameters
	 * @param entity http stream
	 * @param contentType http content type
	 */
	public FileUploadRequest(final AbstractStorageService service, final HttpMethod method, final String baseUrl, final String relativePath, final Map<String, Object> params, final InputStream entity, final MediaType contentType) {
		// No extra headers are passed, so the request carries only the headers added by the base
		// class and by prepare.
		super(service, method, baseUrl, relativePath, params, null, entity, contentType);
		formFieldName = "file"; // Set the form field name to 'file' by default
	}

	/**
	 * For a POST with a stream, the fixed header value is set before sending; other methods and a
	 * POST without a stream are left unchanged.
	 */
	@Override
	protected final void prepare() {
		// Uploading requests use the header value A300x
		if (method == HttpMethod.POST && getStream() != null)
			setHeaderValue("A300x");
	}

	/**
	 * Only a POST with a stream is forced to report a body; every other case uses the base class
	 * answer.
	 */
	@Override
	public final boolean hasEntity(){
		if(method != HttpMethod.POST) 
			return super.hasEntity();
		else if(getStream() != null)
			return true;
		else
			return super.hasEntity();
	}

	/**
	 * A POST without a stream takes the default type, because its body is the JSON text built by
	 * buildEntity. Otherwise, once a boundary exists, the type becomes multipart/form-data with
	 * that boundary attached.
	 */
	@Override
	public final MediaType getContentType() {
		if (method == HttpMethod.POST && getStream() == null)
			return getDefaultContentType();
		else if (getBoundary() == null)
			return super.getContentType();
		else {
			final Map<String, String> parameters = new HashMap<>();
			parameters.put("boundary", getBoundary());
			return new MediaType(MediaType.MULTIPART_FORM_DATA_TYPE.getType(), MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(), parameters);
		}
	}

	/**
	 * Requires the parameters to hold a "file" entry; its string form becomes the file name sent
	 * in the part.
	 */
	private String getFileName() {
		return parameters.get("file").toString();
	}

	@Override
	protected final String getAuthHeaderName() {
		return "Authorization";
	}

	@Override
	protected final String getAuthHeaderValue() {
		return new StringBuilder("Bearer ").append(getAccessToken()).toString();
	}

	/**
	 * The body is chosen by method. GET and DELETE get none, POST with a stream gets a multipart
	 * form, and PUT, MOVE or a POST without a stream get the parameters as JSON.
	 */
	@Override
	protected final Object buildEntity() throws IOException {
		if (method == HttpMethod.GET || method == HttpMethod.DELETE)
			return null; // No entity needed for GET and DELETE
		else if (method == HttpMethod.POST && getStream() != null) {
			final FormDataMultiPart multipart = new FormDataMultiPart();
			// The part is named from the form field name ("file" unless changed), while the
			// disposition below always uses "file".
			final StreamDataBodyPart bodyPart = new StreamDataBodyPart(getFormFieldName(), getStream(), getFileName(), MediaType.APPLICATION_OCTET_STREAM_TYPE);
			final FormDataContentDisposition cd = FormDataContentDisposition.name("file").fileName(getFileName()).build();
			bodyPart.setFormDataContentDisposition(new FormDataDisposition(cd));

			// The part's disposition and media type are also written into its own header map, so
			// both reach the wire as part headers.
			final MultivaluedMap<String, String> headers = bodyPart.getHeaders();
			headers.putSingle("Content-Disposition", bodyPart.getContentDisposition().toString());
			headers.putSingle("Content-Type", bodyPart.getMediaType().toString());

			multipart.bodyPart(bodyPart);
			return multipart;
		} else if (method == HttpMethod.PUT || (method == HttpMethod.POST && getStream() == null) || method == HttpMethod.MOVE) {
			// All query parameters are serialized, e.g. {"file":"a.txt"} for a map holding only
			// that entry.
			final Map<String, Object> params = this.parameters;
			final ObjectMapper mapper = new ObjectMapper();
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mapper.writeValue(stream, params);
			return new String(stream.toString("UTF-8"));
		} else
			return null;
	}
}
