/*
 * Extends ChatMessageHostedContentIterator with a page source for a message whose first response
 * is already in hand. The constructor passes that response to the superclass. Later, fetchNextPage
 * calls listHostedContentsBatch, which asks GraphService for the message's hosted contents
 * directly or through service.cache with a HostedContentBatchPager$PageTask. The request carries
 * chatId and messageId but no skip token.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageHostedContentIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Iterator over the hosted contents of a chat message, seeded with a first response r. Each later
 * page repeats the request with chatId and messageId.
 */
class GraphService$HostedContentBatchPager extends ChatMessageHostedContentIterator
{

	/**
	 * The same request is made directly or through the task runner. Failures other than
	 * RestClientException are wrapped with the batch function name prefix.
	 */
	protected ListChatMessageHostedContentsResponse listHostedContentsBatch() throws RestClientException
	{
		try
		{
			// Without a task runner the request is made directly
			if (this.service.cache == null)
			{
				return this.service.listChatMessageHostedContents(chatId, messageId);
			}
			// The batch key differs from the key the other hosted-content pager uses, so the two
			// pagers pass different keys to cache.run.
			return this.service.cache.run("GraphService.batchListChatMessagesHostedContent", new GraphService$HostedContentBatchPager$PageTask(this));
		}
		catch (RestClientException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			// Example: an IllegalStateException with message "closed" becomes
			// "[GraphService.batchListChatMessagesHostedContent] Failed. closed", with the
			// original as the cause.
			throw new RestClientException("[GraphService.batchListChatMessagesHostedContent] Failed. "
				+ t.getMessage(), t);
		}
	}

	@Override
	protected ListResourceResponse fetchNextPage() throws RestClientException
	{
		return listHostedContentsBatch();
	}

	GraphService$HostedContentBatchPager(GraphService graphService, ListChatMessageHostedContentsResponse first, String sChatId, String sMessageId)
	{
		// Java requires super(first) to come first, so service, chatId and messageId are still
		// unset while the superclass constructor runs.
		super(first);
		service = graphService;
		chatId = sChatId;
		messageId = sMessageId;
	}

	final GraphService service;
	final String chatId;
	final String messageId;
}
