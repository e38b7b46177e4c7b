package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of ChatMessageHostedContent objects.
 */
public class ListChatMessageHostedContentsResponse extends ListResourceResponse<ChatMessageHostedContent>
{
}
