/*
 * Captures a topic, a group flag and a member list at construction and creates the chat when
 * execute runs, returning the Chat from createChat.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Chat;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;

/**
 * Task creating a chat through createChat. groupChat and members are passed
 * through unchanged, and members is a raw List.
 */
class GraphService$CreateChatTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return createChat();
	}

	public Chat createChat() throws RestClientException
	{
		return service.createChat(topic, groupChat, members);
	}

	GraphService$CreateChatTask(GraphService graphService, String sTopic, boolean bGroupChat, List list)
	{
		service = graphService;
		topic = sTopic;
		groupChat = bGroupChat;
		members = list;
	}

	final GraphService service;
	final String topic;
	final boolean groupChat;
	/**
	 * Held by reference, so members the caller adds to or removes from the list before execute
	 * runs are part of the request.
	 */
	final List members;
}
