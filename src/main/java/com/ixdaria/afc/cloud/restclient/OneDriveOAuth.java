/*
 * Runs the OAuth authorization-code flow against the OneDrive sign-in host. buildAuthorizationUrl
 * gives the URL a user opens, exchangeCodeForTokens trades the returned code for tokens, and
 * refreshTokens trades a refresh token for new ones. One instance per cloud type is cached in a
 * static map, and the constructor accepts only OneDrive. Each token call builds its own Jersey
 * client, posts a form-encoded body to the token URL and parses the JSON reply into an OAuthToken.
 * Failures leave through sneakyThrow without a throws clause.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.OAuthTokenEntity;
import com.alrero.backup.CloudUtils;
import com.alrero.backupcmd.JerseyClientHandler;
import com.alrero.backupcmd.OAuthEndpoints;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class OneDriveOAuth implements CloudStorage
{
    /**
     * Keyed by CloudType.name(). Entries are never removed, so the first client id and secret
     * given for a type stay for the life of the class.
     */
    private static Map<String,OneDriveOAuth> instances = new HashMap<String,OneDriveOAuth>();

    public static OneDriveOAuth getInstance(CloudType cloudType, String sMicrosoftClientId, String sClientSecret)
    {
        String sInstanceKey = cloudType.name();
        OneDriveOAuth tmpInstance = instances.get(sInstanceKey);

        // A missing entry creates and stores a new instance. For any type but OneDrive the
        // constructor throws before put, so nothing is cached.
        if(tmpInstance == null)
        {
            tmpInstance = new OneDriveOAuth(cloudType, sMicrosoftClientId, sClientSecret);
            instances.put(sInstanceKey, tmpInstance);
        }

        return tmpInstance;
    }

    private CloudType cloudType;
    private OAuthEndpoints endpoints;
    private String clientId;
    private String clientSecret;

    private OneDriveOAuth(CloudType cloudType, String sMicrosoftClientId, String sClientSecret)
    {
        if(cloudType != CloudType.OneDrive)
            throw new IllegalArgumentException("Illegal cloud type: " + cloudType);

        this.cloudType = cloudType;

        if(this.cloudType == CloudType.OneDrive)
        {
            // the sign-in host and protocol are settings, so that a run can use a local stand-in
            this.endpoints = new OAuthEndpoints(System.getProperty("com.ixdaria.afc.cloud.onedrive.loginHost", "login.live.com"),   // hostName
                                                System.getProperty("com.ixdaria.afc.cloud.onedrive.loginProtocol", "https://"),         // protocol,
                                                "wl.signin wl.basic wl.emails wl.skydrive_update wl.offline_access",  // scope,
                                                "oauth20_authorize.srf",                // authorizePath
                                                "oauth20_token.srf",                    // tokenPath
                                                "https://www.vendor.example/oauth2-one-drive.jsp"); // redirectUrl
        }

        this.clientId = sMicrosoftClientId;
        this.clientSecret = sClientSecret;
    }

    final public String buildAuthorizationUrl() throws CloudException
    {
        String sOAuthAuthorizePath = endpoints.getProtocol() + endpoints.getHost() + "/" + endpoints.getAuthorizePath();
        // Scope and redirect URL are URL-encoded, but the client id goes in as given.
        // response_type=code asks for a temporary code, which exchangeCodeForTokens then redeems.
        String sOAuthAuthorizeUrl = sOAuthAuthorizePath + "?" +
                                    "client_id=" + this.clientId + "&" +
                                    "scope=" + CloudUtils.urlEncode(endpoints.getScope()) + "&" +
                                    "response_type=code" + "&" +
                                    "redirect_uri=" + CloudUtils.urlEncode(endpoints.getRedirectUrl());

        return sOAuthAuthorizeUrl;
    }

    final public OAuthToken exchangeCodeForTokens(String sTempCode)
    {
        OAuthTokenEntity tokenEntity;

        try
        {
            final String sOAuthTokenUrl = endpoints.getTokenUrl();

            DefaultClientConfig config = new DefaultClientConfig();
            // POJO mapping is switched on for this client, but the reply is still read as a String
            // and parsed by CloudUtils.fromJson.
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);

            Client client = new Client(new JerseyClientHandler(), config);

            WebResource webResource = client.resource(sOAuthTokenUrl);

            if(debugEnabled) System.out.println("[OAuthUtils.getOAuthTokensFromAuthorization] sTempCode received");

            // OAuth requires this redirect_uri to match the one in the authorization URL. That
            // holds because both read endpoints.getRedirectUrl().
            String params = "client_id=" + this.clientId + "&" +
                            "client_secret=" + this.clientSecret + "&" +
                            "redirect_uri=" + CloudUtils.urlEncode(endpoints.getRedirectUrl()) + "&" +
                            "code=" + CloudUtils.urlEncode(sTempCode) + "&" +
                            "grant_type=authorization_code";

            ClientResponse response = webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .post(ClientResponse.class, params);

            // Only 200, 201 and 202 count as success. Any other status, including other 2xx codes
            // such as 204, raises a RuntimeException carrying the code.
            if(response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202)
            {
                throw new RuntimeException("Failed : HTTP error code: " + response.getStatus());
            }

            String sJSONOAuthTokens = response.getEntity(String.class);
            if(debugEnabled) System.out.println("[OAuthUtils.getOAuthTokensFromAuthorization] sJSONOAuthTokens received");

            try
            {
                tokenEntity = CloudUtils.fromJson(sJSONOAuthTokens, OAuthTokenEntity.class);

                // This CloudException is thrown inside the try, so the catch below wraps it as the
                // cause of a second CloudException with the read-failure message.
                if(tokenEntity == null)
                    throw new CloudException("[OAuthUtils.getOAuthTokensFromAuthorization] " +
                                             "Failed to parse JSON string into OAuthTokenEntity");

                return new OAuthToken(tokenEntity);
            }
            catch(Exception e)
            {
                throw new CloudException("[OAuthUtils.getOAuthTokensFromAuthorization] Failed to read value from JSON String", e);
            }
        }
        catch(Throwable t)
        {
            // Every failure, checked or not, is rethrown unchanged. Callers therefore get the
            // original RuntimeException or CloudException rather than a wrapper.
            throw sneakyThrow(t);
        }
    }

    /**
     * oldTokens is dereferenced, so it must not be null. Its refresh token goes URL-encoded into
     * the form body with grant_type=refresh_token.
     */
    final public OAuthToken refreshTokens(OAuthToken oldTokens)
    {
        OAuthTokenEntity tokenEntity;

        try
        {
            final String sOAuthTokenUrl = endpoints.getTokenUrl();

            DefaultClientConfig config = new DefaultClientConfig();
            // This client is built without the POJO mapping feature; the reply is read as a String
            // either way.
            Client client = new Client(new JerseyClientHandler(), config);

            WebResource webResource = client.resource(sOAuthTokenUrl);

            String params = "client_id=" + this.clientId + "&" +
                    "client_secret=" + this.clientSecret + "&" +
                    "redirect_uri=" + CloudUtils.urlEncode(endpoints.getRedirectUrl()) + "&" +
                    "grant_type=refresh_token" + "&" +
                    "refresh_token=" + CloudUtils.urlEncode(oldTokens.getRefreshToken());

            ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                                                 .type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                                                 .post(ClientResponse.class, params);

            if(response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202)
            {
                throw new RuntimeException("Failed : HTTP error code: " + response.getStatus());
            }

            String sNewTokensJSONString = response.getEntity(String.class);
            if(debugEnabled) System.out.println("[OAuthUtils.refreshOAuthTokens] New token JSON string received");

            try
            {
                // Any exception from parsing or from building the OAuthToken becomes a
                // CloudException whose cause is the original exception.
                tokenEntity = CloudUtils.fromJson(sNewTokensJSONString, OAuthTokenEntity.class);

                return new OAuthToken(tokenEntity);
            }
            catch(Exception e)
            {
                throw new CloudException("[OAuthUtils.refreshOAuthTokens] Failed to read value from JSON String", e );
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased at run time,
        // so the original throwable is thrown unchanged. The RuntimeException return type only
        // lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
