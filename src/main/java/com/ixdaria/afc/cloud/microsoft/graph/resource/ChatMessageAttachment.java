/*
 * A serializable bean for one attachment of a Teams message: its id, which the message body refers
 * to, its content type, name and content. Only plain accessors, with every field null until set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Attachment of a Teams message; the message body refers to it by id.
 */
public class ChatMessageAttachment implements Serializable
{
	protected String id;
	protected String contentType;
	/**
	 * An attachment can carry a link here or inline text in content. Nothing requires either one,
	 * so both may be null.
	 */
	protected String contentUrl;
	protected String content;
	protected String name;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentUrl()
	{
		return contentUrl;
	}

	public void setContentUrl(String contentUrl)
	{
		this.contentUrl = contentUrl;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
