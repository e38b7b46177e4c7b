/*
 * Holds one chat id and a list of message ids and, when executed, hands both to the service's
 * batch call for hosted contents, returning the map it builds.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;
import java.util.Map;

/**
 * Task returning a map of hosted-content responses from batchListChatMessagesHostedContent for chatId and
 * messageIds. messageIds is a raw List, so its element type is not checked here.
 */
class GraphService$BatchHostedContentsTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return getHostedContentsMap();
	}

	public Map<String, ListChatMessageHostedContentsResponse> getHostedContentsMap() throws RestClientException
	{
		return service.batchListChatMessagesHostedContent(chatId, messageIds);
	}

	GraphService$BatchHostedContentsTask(GraphService graphService, String sChatId, List list)
	{
		service = graphService;
		chatId = sChatId;
		// The list is stored by reference, not copied, so changes the caller makes before execute
		// runs reach the batch request.
		messageIds = list;
	}

	final GraphService service;
	final String chatId;
	final List messageIds;
}
