package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of User objects.
 */
public class ListUsersResponse extends ListResourceResponse<User>
{
}
