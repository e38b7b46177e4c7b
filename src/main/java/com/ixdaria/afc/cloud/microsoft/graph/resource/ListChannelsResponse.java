package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of Channel objects.
 */
public class ListChannelsResponse extends ListResourceResponse<Channel>
{
}
