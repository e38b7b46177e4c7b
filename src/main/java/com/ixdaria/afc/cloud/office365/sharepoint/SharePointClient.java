/*
 * Sends one authorised POST per call over a new HttpURLConnection and returns the whole reply body
 * decoded as UTF-8, turning any status of 400 or more into an IOException.
 */
package com.ixdaria.afc.cloud.office365.sharepoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A signed-in connection to SharePoint Online: posts client service requests to a site with the
 * access token.
 */
public class SharePointClient
{
    private final String accessToken;

    public SharePointClient( String accessToken )
    {
        this.accessToken = accessToken;
    }

    /** Posts the XML body and returns the reply text; an HTTP error status throws with its body. */
    public String post( String url, String body ) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
        conn.setRequestMethod( "POST" );
        conn.setDoOutput( true );
        // The token is sent exactly as given to the constructor; nothing here renews it.
        conn.setRequestProperty( "Authorization", "Bearer " + accessToken );
        conn.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
        // The request body is fully written and its stream closed before getResponseCode reads the
        // reply.
        try ( OutputStream os = conn.getOutputStream() )
        {
            os.write( body.getBytes( StandardCharsets.UTF_8 ) );
        }
        int status = conn.getResponseCode();
        // Statuses below 400 are read from the normal stream and others from the error stream. The
        // error stream can be null, which is why of the check below; a null stream leaves the
        // reply empty.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if ( in != null )
        {
            try ( InputStream is = in )
            {
                is.transferTo( bos );
            }
        }
        String reply = bos.toString( StandardCharsets.UTF_8 );
        if ( status >= 400 )
        {
            throw new IOException( "HTTP " + status + " from " + url + ": " + reply );
        }
        return reply;
    }
}
