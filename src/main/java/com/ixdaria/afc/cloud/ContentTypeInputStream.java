/*
 * Adds a content type to FireBytesTransferInputStream; reads still go to the wrapped stream, and
 * the type, fixed at construction, may be null.
 */
package com.ixdaria.afc.cloud;

import java.io.InputStream;

/** A downloaded item with its content type (of a mail item: its mail class). */
public class ContentTypeInputStream extends FireBytesTransferInputStream
{
	private final String contentType;

	public ContentTypeInputStream(InputStream in, long length, String contentType)
	{
		super(in, length);
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return contentType;
	}
}
