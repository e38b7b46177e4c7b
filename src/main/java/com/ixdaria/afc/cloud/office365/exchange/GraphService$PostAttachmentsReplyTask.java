/*
 * Posts attachments as a reply to a channel message when executed. Construction only stores the
 * ids and the list, and nothing is sent until then.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessage;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;

/**
 * Task calling postAttachmentsReply with team, channel and message ids plus the attachment
 * list. The created ChatMessage becomes execute's Object result.
 */
class GraphService$PostAttachmentsReplyTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return createChatMessage();
	}

	public ChatMessage createChatMessage() throws RestClientException
	{
		return service.postAttachmentsReply(teamId, channelId, messageId, attachments);
	}

	/**
	 * teamId, channelId and messageId are three Strings in the same order as
	 * postAttachmentsReply's parameters, so swapping two of them still compiles.
	 */
	GraphService$PostAttachmentsReplyTask(GraphService graphService, String sTeamId, String sChannelId, String sMessageId, List list)
	{
		service = graphService;
		teamId = sTeamId;
		channelId = sChannelId;
		messageId = sMessageId;
		attachments = list;
	}

	final GraphService service;
	final String teamId;
	final String channelId;
	final String messageId;
	/**
	 * Kept by reference, so edits the caller makes to the list before execute runs are sent.
	 */
	final List attachments;
}
