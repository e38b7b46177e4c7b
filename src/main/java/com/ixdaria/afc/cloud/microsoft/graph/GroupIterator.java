package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Group;

/**
 * Pages through the groups or teams; the subclass requests each page.
 */
public abstract class GroupIterator extends ResourceIterator<Group>
{}
