package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessage;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;

/**
 * Task calling GraphService.access$4300 with groupId, channelId, teamId, message and attachments.
 * The three ids are all Strings in a fixed order, so swapped arguments are not detected.
 */
class GraphService$PostChannelReplyTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return postChatMessageWithAttachments();
	}

	public ChatMessage postChatMessageWithAttachments() throws RestClientException
	{
		return service.postChannelReply(groupId, channelId, teamId, message, attachments);
	}

	GraphService$PostChannelReplyTask(GraphService graphService, String s, String s1, String s2, ChatMessage chatmessage, List list)
	{
		service = graphService;
		groupId = s;
		channelId = s1;
		teamId = s2;
		message = chatmessage;
		attachments = list;
	}

	final GraphService service;
	final String groupId;
	final String channelId;
	final String teamId;
	final ChatMessage message;
	final List attachments;
}
