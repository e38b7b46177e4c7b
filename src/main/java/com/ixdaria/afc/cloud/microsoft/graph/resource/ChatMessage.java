/*
 * A serializable bean for one Teams chat or channel message. It holds the ids linking the message
 * to its chat and to the message it replies to, its timestamps and subject, an ItemBody, the
 * sender and the attachment list. The accessors only read or replace fields, so every field is
 * null until it is set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Teams chat or channel message.
 */
public class ChatMessage implements Serializable
{
	protected String id;
	protected String replyToId;
	protected String messageType;
	/**
	 * Both timestamps are kept as the response's text and are not parsed, so any comparison
	 * between them is a string comparison unless the caller parses them.
	 */
	protected String createdDateTime;
	protected String lastModifiedDateTime;
	protected String subject;
	protected String chatId;
	protected ItemBody body;
	/**
	 * The sender is an untyped map of the response's nested object. Callers must read its keys
	 * themselves and must allow for a null map.
	 */
	protected java.util.Map<String, Object> from;
	/**
	 * The body refers to these entries by id. The setter stores the given list reference without
	 * copying it.
	 */
	protected java.util.List<ChatMessageAttachment> attachments;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getReplyToId()
	{
		return replyToId;
	}

	public void setReplyToId(String replyToId)
	{
		this.replyToId = replyToId;
	}

	public String getMessageType()
	{
		return messageType;
	}

	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}

	public String getCreatedDateTime()
	{
		return createdDateTime;
	}

	public void setCreatedDateTime(String createdDateTime)
	{
		this.createdDateTime = createdDateTime;
	}

	public String getLastModifiedDateTime()
	{
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(String lastModifiedDateTime)
	{
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getChatId()
	{
		return chatId;
	}

	public void setChatId(String chatId)
	{
		this.chatId = chatId;
	}

	public ItemBody getBody()
	{
		return body;
	}

	public void setBody(ItemBody body)
	{
		this.body = body;
	}

	public java.util.Map<String, Object> getFrom()
	{
		return from;
	}

	public void setFrom(java.util.Map<String, Object> from)
	{
		this.from = from;
	}

	public java.util.List<ChatMessageAttachment> getAttachments()
	{
		return attachments;
	}

	public void setAttachments(java.util.List<ChatMessageAttachment> attachments)
	{
		this.attachments = attachments;
	}
}
