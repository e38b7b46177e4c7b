/*
 * Defers a first-page chat listing for one user until execute is called. execute and listChats
 * return the same ListChatsResponse, one of them typed as Object.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task listing chats for userId through listChats. It passes a fixed 50 and an
 * empty string on every call.
 */
class GraphService$ChatsTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listChats();
	}

	public ListChatsResponse listChats() throws RestClientException
	{
		// Only userId comes from the task, so every run of the same task sends identical
		// arguments.
		return service.listChats(userId, 50, "");
	}

	GraphService$ChatsTask(GraphService graphService, String sUserId)
	{
		service = graphService;
		userId = sUserId;
	}

	final GraphService service;
	final String userId;
}
