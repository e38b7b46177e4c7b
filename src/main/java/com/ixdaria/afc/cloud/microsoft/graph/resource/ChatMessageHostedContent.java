/*
 * A serializable bean for one piece of inline content of a Teams message: its id, its type and its
 * bytes as text.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Inline content (image, code) of a Teams message, contentBytes in Base64.
 */
public class ChatMessageHostedContent implements Serializable
{
	protected String id;
	/**
	 * This is still Base64 text, so decode it before using the bytes. It is null until set.
	 */
	protected String contentBytes;
	protected String contentType;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getContentBytes()
	{
		return contentBytes;
	}

	public void setContentBytes(String contentBytes)
	{
		this.contentBytes = contentBytes;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
}
