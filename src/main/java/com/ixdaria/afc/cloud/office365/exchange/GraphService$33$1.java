package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task run by the task runner for GraphService$33. chatId and messageId are read from the iterator
 * when it executes, not when it is built.
 */
class GraphService$33$1 extends GraphTask
{
	final GraphService$33 iterator;

	public ListChatMessageHostedContentsResponse listHostedContents()
		throws RestClientException
	{
		return iterator.service.listChatMessageHostedContents(iterator.chatId, iterator.messageId);
	}

	@Override
	public Object execute()
		throws RestClientException
	{
		return listHostedContents();
	}

	GraphService$33$1(GraphService$33 outer)
	{
		iterator = outer;
	}
}
