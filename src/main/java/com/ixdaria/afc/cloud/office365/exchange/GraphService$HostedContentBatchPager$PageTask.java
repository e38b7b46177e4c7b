/*
 * Lets the batch hosted-content pager send its request through the service cache. Running the task
 * calls listChatMessageHostedContents with the pager's chatId and messageId.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task run by the task runner for GraphService$HostedContentBatchPager. chatId and messageId are read from the iterator
 * when it executes, not when it is built.
 */
class GraphService$HostedContentBatchPager$PageTask extends GraphTask
{
	/**
	 * A live reference to the pager; its service, chatId and messageId are final, so every run of
	 * this task sends the same request.
	 */
	final GraphService$HostedContentBatchPager iterator;

	public ListChatMessageHostedContentsResponse listHostedContents()
		throws RestClientException
	{
		return iterator.service.listChatMessageHostedContents(iterator.chatId, iterator.messageId);
	}

	@Override
	public Object execute()
		throws RestClientException
	{
		// Declares RestClientException, which the batch pager rethrows without adding its prefix.
		return listHostedContents();
	}

	GraphService$HostedContentBatchPager$PageTask(GraphService$HostedContentBatchPager outer)
	{
		iterator = outer;
	}
}
