/*
 * A serializable bean for a message body: its content type and its content text, both null until
 * set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Body of a Teams message (contentType text or html).
 */
public class ItemBody implements Serializable
{
	protected String contentType;
	protected String content;

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
