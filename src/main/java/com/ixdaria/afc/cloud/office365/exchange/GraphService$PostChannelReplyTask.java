/*
 * Posts a reply under an existing channel message when executed. It combines the parent's team,
 * channel and message ids with a new ChatMessage and its attachments.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessage;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;

/**
 * Task calling postChannelReply with teamId, channelId, messageId, message and attachments.
 * The three ids are all Strings in a fixed order, so swapped arguments are not detected.
 */
class GraphService$PostChannelReplyTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return postChannelReply();
	}

	public ChatMessage postChannelReply() throws RestClientException
	{
		// Returns the ChatMessage from postChannelReply, which execute passes on as an Object.
		return service.postChannelReply(teamId, channelId, messageId, message, attachments);
	}

	GraphService$PostChannelReplyTask(GraphService graphService, String sTeamId, String sChannelId, String sMessageId, ChatMessage chatmessage, List list)
	{
		service = graphService;
		teamId = sTeamId;
		channelId = sChannelId;
		messageId = sMessageId;
		message = chatmessage;
		attachments = list;
	}

	final GraphService service;
	final String teamId;
	final String channelId;
	final String messageId;
	/**
	 * Both message and attachments are held by reference, so changes made to them before execute
	 * runs alter what is sent.
	 */
	final ChatMessage message;
	final List attachments;
}
