/*
 * Starts the Dropbox no-redirect authorization flow. It builds the SDK request configuration,
 * going through an HTTP proxy when proxy details are given, shares that configuration through
 * DropboxCloudManager's static requestConfig, and obtains the URL the user opens to authorize the
 * app. The webAuth object is kept so that the authorization code the user receives can be
 * exchanged later.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.ProxyInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.dropbox.core.http.StandardHttpRequestor;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;

final class DropboxAuth
{
    private DbxRequestConfig requestConfig;

    public DbxWebAuthNoRedirect webAuth;

    public String authUrl;

    public DropboxAuth( String appKey, String appSecret, ProxyInfo proxyInfo )
    {
        Proxy proxy = null;
        if( proxyInfo != null )
        {
            proxy =
                new Proxy( Proxy.Type.HTTP, new InetSocketAddress( proxyInfo.getHost(),
                    Integer.valueOf( proxyInfo.getPort() ).intValue() ) );
        }

        if( proxy != null )
        {
            requestConfig =
                new DbxRequestConfig( "DemoVault", Locale.getDefault().toString(), new StandardHttpRequestor( proxy ) );
        }
        else
        {
            requestConfig = new DbxRequestConfig( "DemoVault", Locale.getDefault().toString() );
        }
        // Set before the flow starts so later Dropbox calls use the same proxy and locale
        // settings.
        DropboxCloudManager.requestConfig = requestConfig;

        DbxAppInfo appInfo = new DbxAppInfo( appKey, appSecret );

        // Start authorization.
        webAuth = new DbxWebAuthNoRedirect( requestConfig, appInfo );
        authUrl = webAuth.start();
    }

}
