package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Encapsulates the logic for fetching the contents of a drive item<br>
 */
class GraphService$ChannelReplyContentTask extends GraphTask
{

    /**
     * arg1 to arg5 map by position onto the parameters of fetchContents.
     */
    final String arg1;

    final String arg2;

    final String arg3;

    final String arg4;

    final String arg5;

    final GraphService service;

    GraphService$ChannelReplyContentTask( GraphService service, String arg1, String arg2, String arg3, String arg4,
                     String arg5 )
    {
        this.service = service;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    public RestResponse execute() throws RestClientException
    {
        // All five Strings are forwarded in constructor order, so swapping them at construction
        // compiles but passes the wrong values.
        return this.service.fetchContents( this.arg1, this.arg2, this.arg3, this.arg4,
                                           this.arg5 );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.execute();
    }
}
