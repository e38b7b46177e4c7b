/*
 * Iterates the hosted contents of one channel reply. The inherited iterator calls fetchNextPage,
 * which asks the service for the reply's hostedContents using the four id fields. With a task
 * runner, the request runs inside a PageTask that reads those fields from this pager. The fields
 * therefore have to hold the ids before a page is requested.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageHostedContentIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class GraphService$ReplyHostedContentPager extends ChatMessageHostedContentIterator
{
	/**
	 * Group, channel, message and reply ids, in the order listReplyContents takes them. Each is
	 * URL-encoded into the request path.
	 */
	String groupId;
	String channelId;
	String messageId;
	String replyId;
	/**
	 * Provides both the request method and the optional task runner (its cache field).
	 */
	GraphService service;

	/**
	 * Fetches one page of hosted contents for a channel reply. When the service has a task runner,
	 * the call goes through it under funcName.
	 */
	protected ListChatMessageHostedContentsResponse listChannelReplyHostedContents() throws RestClientException {
		String funcName = "GraphService.listChannelMessageReplyHostedContent";
		String prefixError = "[" + funcName + "] Failed. ";
		try
		{
			// Without a task runner the request is made directly
			if (this.service.cache == null)
			{
				return this.service.listReplyContents(groupId, channelId, messageId, replyId);
			}
			return this.service.cache.run(funcName, new GraphService$ReplyHostedContentPager$PageTask(this));
		}
		catch (RestClientException e)
		{
			// RestClientException is rethrown as is, so it is not wrapped a second time.
			throw e;
		}
		catch (Throwable t)
		{
			// Any other failure is wrapped with the "[funcName] Failed. " prefix, and the cause is
			// kept.
			throw new RestClientException(prefixError + t.getMessage(), t);
		}
	}

	@Override
	protected ListResourceResponse fetchNextPage() throws RestClientException
	{
		return listChannelReplyHostedContents();
	}

}
