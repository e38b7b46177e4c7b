/*
 * Posts a new message to a channel when executed, returning the ChatMessage that
 * postChannelMessage gives back.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessage;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;

/**
 * Task posting message with attachments to the group's channel through postChannelMessage.
 * Constructor arguments go service, group id, channel id, message, list.
 */
class GraphService$PostChannelMessageTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return postChannelMessage();
	}

	public ChatMessage postChannelMessage() throws RestClientException
	{
		// No reply id is involved; this call starts a new message rather than answering one.
		return service.postChannelMessage(teamId, channelId, message, attachments);
	}

	/**
	 * The ChatMessage and the list are stored, not copied, so changes made to either before
	 * execute runs become part of the post.
	 */
	GraphService$PostChannelMessageTask(GraphService graphService, String sTeamId, String sChannelId, ChatMessage chatmessage, List list)
	{
		service = graphService;
		teamId = sTeamId;
		channelId = sChannelId;
		message = chatmessage;
		attachments = list;
	}

	final GraphService service;
	final String teamId;
	final String channelId;
	final ChatMessage message;
	final List attachments;
}
