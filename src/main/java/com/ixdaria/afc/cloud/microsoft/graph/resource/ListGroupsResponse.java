package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of Group objects.
 */
public class ListGroupsResponse extends ListResourceResponse<Group>
{
}
