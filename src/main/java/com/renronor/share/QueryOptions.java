/*
 * Each constant carries a fixed path suffix that callers append to a site URL to reach that
 * service.
 */
package com.renronor.share;

/**
 * The client service call a request goes to, below the site URL.
 */
public enum QueryOptions
{
    PROCESS_QUERY( "/_vti_bin/client.svc/ProcessQuery" );

    private final String path;

    QueryOptions( String path )
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
