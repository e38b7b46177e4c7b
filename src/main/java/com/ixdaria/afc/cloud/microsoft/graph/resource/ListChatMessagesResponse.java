package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of ChatMessage objects.
 */
public class ListChatMessagesResponse extends ListResourceResponse<ChatMessage>
{
}
