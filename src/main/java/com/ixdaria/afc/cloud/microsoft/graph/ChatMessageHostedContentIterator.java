/*
 * Offers both ways of starting the iteration. The empty constructor fetches the first page lazily
 * on the first hasNext. The other loads a page fetched beforehand, taking its nextLink token at
 * once.
 */
package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessageHostedContent;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;

/**
 * Pages through the hosted contents of a message; the subclass requests each page.
 */
public abstract class ChatMessageHostedContentIterator extends ResourceIterator<ChatMessageHostedContent>
{
	public ChatMessageHostedContentIterator()
	{
	}

	public ChatMessageHostedContentIterator(ListResourceResponse first)
	{
		super(first);
	}
}
