/*
 * Lets the task runner look up the tenant id. call() returns resolveTenantId(), which asks the
 * service for the first organization's id.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for getting a Microsoft tenant id<br>
 */
class GraphService$TenantIdTask extends GraphTask
{

    /**
     * Kept only to reach the service's organization lookup; the task holds no other state.
     */
    final GraphService service;

    GraphService$TenantIdTask( GraphService service )
    {
        this.service = service;
    }

    public String resolveTenantId() throws RestClientException
    {
        // Null when the organization list is missing or empty, or when its first entry has no id.
        return this.service.fetchTenantIdFromOrganization();
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // Any RestClientException from the tenant lookup propagates unchanged.
        return this.resolveTenantId();
    }
}
