package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of Chat objects.
 */
public class ListChatsResponse extends ListResourceResponse<Chat>
{
}
