package com.ixdaria.afc.cloud.microsoft.graph.resource;

/**
 * One page of a Graph list of AadUserConversationMember objects.
 */
public class ListAadUserConversationMembersResponse extends ListResourceResponse<AadUserConversationMember>
{
}
