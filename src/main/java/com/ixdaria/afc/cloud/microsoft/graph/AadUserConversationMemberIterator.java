package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.AadUserConversationMember;

/**
 * Pages through the members of a Teams chat or channel; the subclass requests each page.
 */
public abstract class AadUserConversationMemberIterator extends ResourceIterator<AadUserConversationMember>
{}
