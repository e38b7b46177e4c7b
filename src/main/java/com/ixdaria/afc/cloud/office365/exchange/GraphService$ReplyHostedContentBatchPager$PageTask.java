/*
 * Lets the task runner fetch one page of a channel reply's hosted contents for the batch pager. It
 * calls the service's listReplyContents through the pager it holds.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task run by the task runner for GraphService$ReplyHostedContentBatchPager. The four ids are read from the iterator at
 * execute time and passed in group, channel, message, reply order.
 */
class GraphService$ReplyHostedContentBatchPager$PageTask extends GraphTask
{
	/**
	 * Shared with the pager; the task keeps no ids of its own.
	 */
	final GraphService$ReplyHostedContentBatchPager iterator;

	public ListChatMessageHostedContentsResponse listReplyHostedContents()
		throws RestClientException
	{
		// Each run is the same GET on the reply's hostedContents path, and no skip token is
		// passed.
		return iterator.service.listReplyContents(iterator.groupId, iterator.channelId, iterator.messageId,
			iterator.replyId);
	}

	@Override
	public Object execute()
		throws RestClientException
	{
		return listReplyHostedContents();
	}

	GraphService$ReplyHostedContentBatchPager$PageTask(GraphService$ReplyHostedContentBatchPager outer)
	{
		iterator = outer;
	}
}
