package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task run by the task runner for GraphService$37. The four ids are read from the iterator at
 * execute time and passed in group, channel, message, reply order.
 */
class GraphService$37$1 extends GraphTask
{
	final GraphService$37 iterator;

	public ListChatMessageHostedContentsResponse listReplyHostedContents()
		throws RestClientException
	{
		return iterator.service.listReplyContents(iterator.groupId, iterator.channelId, iterator.messageId,
			iterator.replyId);
	}

	@Override
	public Object execute()
		throws RestClientException
	{
		return listReplyHostedContents();
	}

	GraphService$37$1(GraphService$37 outer)
	{
		iterator = outer;
	}
}
