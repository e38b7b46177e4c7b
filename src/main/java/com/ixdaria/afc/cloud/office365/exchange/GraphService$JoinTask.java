/*
 * Runs GraphService.join as a task and returns the joined String as call's Object result.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import java.util.List;

/**
 * Encapsulates the logic of {@link GraphService#join(List, String)}<br>
 */
class GraphService$JoinTask extends GraphTask
{

    final List items;

    final String delimiter;

    final GraphService service;

    GraphService$JoinTask( GraphService service, List items, String delimiter )
    {
        this.service = service;
        this.items = items;
        // The delimiter is stored as given, including null or empty.
        this.delimiter = delimiter;
    }

    public String joinItems()
    {
        // Delegates to join; items is kept by reference, so changes to the list before call() show
        // in the result.
        return this.service.join( this.items, this.delimiter );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        // Neither call nor joinItems declares a checked exception, so join can throw only
        // unchecked ones.
        return this.joinItems();
    }
}
