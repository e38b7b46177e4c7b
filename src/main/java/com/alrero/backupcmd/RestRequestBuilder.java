/*
 * Base for building one Jersey request: subclasses supply prepare, the auth header name and value,
 * and the body, while methodExecute assembles the call. GET, DELETE and MOVE put their query
 * parameters in the URL; GET and DELETE also carry the encoded access token as an access_token
 * query parameter, and every other method sends it in the auth header instead. The accept type
 * comes from the service, the content type only when a stream is present, then the extra headers
 * are added and the method is sent by name with or without a body.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * REST Request that will be used in the REST Storage Service to make REST request through Sun Jersey
 * @see com.sun.jersey.api.client.WebResource.Builder
 */
public abstract class RestRequestBuilder {
    protected HttpMethod method;
    
    private String name;
    
    private String accessToken;
    
    protected Map queryParams;
    
    private Map headers;
    
    private InputStream stream;
    
    private MediaType contentType;
    
    protected String extraPath;
    
    private RestService service;
    
    private WebResource resource;
    
    public RestRequestBuilder(RestService service, HttpMethod method, String resource, String accessToken, Map queryParams, Map headers, InputStream stream, MediaType contentType) {
        this.service = service;
        this.resource = service.getClient().resource(resource);
        this.accessToken = accessToken;
        this.method = method;
        this.name = null;
        this.extraPath = null;
        this.queryParams = queryParams;
        this.headers = headers;
        this.stream = stream;
        // With no content type given and a stream present, the stored type becomes the service's
        // accept type; with no stream it stays null.
        if(contentType == null) {
            if(this.stream != null) {
                this.contentType = getServiceAcceptType();
                this.resource.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
            }  
        } else {
            this.contentType = contentType;
        }
    }
    
    public final MediaType getServiceAcceptType() {
        return this.service.getAcceptType();
    }
    
    protected abstract void prepare();
    
    /**
     * Only GET and DELETE count as bodyless; MOVE and HEAD therefore send the token in the auth
     * header.
     */
    public boolean isBodyless() {
        if(this.method == HttpMethod.GET || this.method == HttpMethod.DELETE)
            return true;
        else 
            return false;
    }

    public final String getName() {return name;}
    public final RestRequestBuilder setName(String name) {this.name = name; return this;}
    
    protected abstract String getAuthHeaderName();
    protected abstract String getAuthHeaderValue();
    protected abstract Object getBody();
    
    /**
     * A content type set without a stream is never sent, since this returns null when the stream
     * is null.
     */
    public MediaType getContentType() {
        if(this.stream == null)
            return null;
        return this.contentType;
    }
    
    public final RestRequestBuilder setContentType(MediaType contentType) {this.contentType = contentType; return this; }
   
    protected final InputStream getStream() {return this.stream;}
    
    protected final String getExtraPath() {return this.extraPath;}
    
    /**
     * Performs the actual request through Sun Jersey Library
     * @throws IOException
     */
    public final ClientResponse methodExecute() throws IOException {
        
        // GET, DELETE and MOVE pass the query parameters in the URL
        boolean paramsInQuery = this.method == HttpMethod.GET || this.method == HttpMethod.DELETE || this.method == HttpMethod.MOVE;
       
        // Each entry's value is sent through toString, so a null value throws here.
        if (paramsInQuery && this.queryParams != null && queryParams.size() > 0)
        {
        	Iterator i = this.queryParams.entrySet().iterator();
        	Map.Entry entry;
        	while (i.hasNext())
        	{
            	entry = (Map.Entry) i.next();
                this.resource = resource.queryParam((String) entry.getKey(), entry.getValue().toString());
        	}
        }
        
        // The token goes in the URL only for bodyless methods; it is encoded with
        // BackupUtil.encodePath before being added.
        if(isBodyless()) {
            String auth2BasicTokenParam = BackupUtil.encodePath(accessToken);  
            resource = resource.queryParam("access_token", auth2BasicTokenParam);
        }
    
        Builder builder = resource.getRequestBuilder();
        
        MediaType acceptType = getServiceAcceptType();
        if(acceptType != null)
            builder = builder.accept(acceptType);
        
        // Read through getContentType, so a subclass override decides what is sent.
        MediaType contentType = getContentType();
        if(contentType != null)
            builder.type(contentType);
        
        Iterator i;
        Map.Entry entry;
        if(headers != null) {
            i = headers.entrySet().iterator();
            while (i.hasNext())
            {
                entry = (Map.Entry) i.next();
                 builder.header((String) entry.getKey(), entry.getValue().toString());
            }
        }
       
        // Bodyless requests already carry the token in the query, so the header is added only for
        // the others.
        if(!isBodyless()) {
            builder.header(getAuthHeaderName(), getAuthHeaderValue());    
        }

        // A null body sends the method without an entity.
        Object body = getBody();
        if (body == null)
            return builder.method(method.name(), ClientResponse.class);
        else
            return builder.method(method.name(), ClientResponse.class, body);
    }
    
    public final String getAccessToken() {return accessToken;}

}
