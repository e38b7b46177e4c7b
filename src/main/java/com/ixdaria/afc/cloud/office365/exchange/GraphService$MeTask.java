/*
 * Fetches the signed-in user through fetchMe when the task runs; the task holds nothing but the
 * service.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.User;

/**
 * Encapsulates the logic for fetching the user logged in<br>
 */
class GraphService$MeTask extends GraphTask
{

    final GraphService service;

    GraphService$MeTask( GraphService service )
    {
        this.service = service;
    }

    /**
     * Returns the signed-in user from fetchMe; unlike most tasks here, it declares no checked
     * exception.
     */
    public User getCurrentUser()
    {
        return this.service.fetchMe();
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        // Returns the User typed as Object, so a caller must cast it back to User.
        return this.getCurrentUser();
    }
}
