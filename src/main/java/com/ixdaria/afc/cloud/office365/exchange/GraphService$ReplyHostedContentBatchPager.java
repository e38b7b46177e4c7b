/*
 * Iterates a channel reply's hosted contents. It starts from a response the caller already fetched
 * and asks for more through fetchNextPage. Each further request goes to the service's
 * listReplyContents with the four ids fixed in the constructor, either directly or through a
 * PageTask that reads those ids back from this pager. The runner key also names the method in
 * wrapped error messages.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageHostedContentIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Iterator over the hosted contents of a channel reply, seeded with a first response r. Every
 * later page repeats the same four-id request.
 */
class GraphService$ReplyHostedContentBatchPager extends ChatMessageHostedContentIterator
{

	/**
	 * Calls directly when the service has no task runner, otherwise wraps the same call in
	 * GraphService$ReplyHostedContentBatchPager$PageTask. RestClientException passes through; other Throwables are wrapped with the
	 * batch function name.
	 */
	protected ListChatMessageHostedContentsResponse listReplyHostedContentsBatch() throws RestClientException
	{
		try
		{
			// Without a task runner the request is made directly
			if (this.service.cache == null)
			{
				return this.service.listReplyContents(groupId, channelId, messageId, replyId);
			}
			// The PageTask reaches back into this pager for the service and ids, so nothing is
			// copied into it.
			return this.service.cache.run("GraphService.batchListChannelReplyMessagesHostedContent",
				new GraphService$ReplyHostedContentBatchPager$PageTask(this));
		}
		catch (RestClientException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			// For example, a failure with message x becomes
			// "[GraphService.batchListChannelReplyMessagesHostedContent] Failed. x", with the
			// original kept as the cause.
			throw new RestClientException("[GraphService.batchListChannelReplyMessagesHostedContent] Failed. "
				+ t.getMessage(), t);
		}
	}

	@Override
	protected ListResourceResponse fetchNextPage() throws RestClientException
	{
		return listReplyHostedContentsBatch();
	}

	GraphService$ReplyHostedContentBatchPager(GraphService graphService, ListChatMessageHostedContentsResponse first, String sGroupId, String sChannelId,
		String sMessageId, String sReplyId)
	{
		// The first response goes to the superclass; the ids below are final and set only here.
		super(first);
		service = graphService;
		groupId = sGroupId;
		channelId = sChannelId;
		messageId = sMessageId;
		replyId = sReplyId;
	}

	/**
	 * Source of the request method and of the optional task runner.
	 */
	final GraphService service;
	final String groupId;
	final String channelId;
	final String messageId;
	final String replyId;
}
