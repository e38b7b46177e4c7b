/*
 * Resolves a site from its URL when the task runs by calling fetchGroupSite. Construction only
 * stores the service and the URL and makes no request.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Site;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for getting a Share Point site using its url<br>
 */
class GraphService$GroupSiteTask extends GraphTask
{

    /**
     * Stored as given: this task neither trims nor checks it, so an empty or null URL reaches
     * fetchGroupSite unchanged.
     */
    final String siteUrl;

    final GraphService service;

    GraphService$GroupSiteTask( GraphService service, String siteUrl )
    {
        this.service = service;
        this.siteUrl = siteUrl;
    }

    public Site fetchSite() throws RestClientException
    {
        // Looks the site up through fetchGroupSite, passing the URL exactly as it was given to the
        // constructor.
        return this.service.fetchGroupSite( this.siteUrl );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // Hands the Site back as an Object.
        return this.fetchSite();
    }
}
