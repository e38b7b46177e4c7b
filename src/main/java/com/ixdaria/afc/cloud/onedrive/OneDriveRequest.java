package com.ixdaria.afc.cloud.onedrive;

import com.alrero.backupcmd.HttpMethod;
import com.alrero.backupcmd.RestRequestBuilder;
import com.alrero.backupcmd.RestService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import lombok.SneakyThrows;

/**
 * <div style="width:550px;border:1px solid grey;margin:10px;padding:10px;display:inline-block;text-align:left;">
 *   This object handle processes that are specific for OneDrive service.
 * </div>
 */
public final class OneDriveRequest extends RestRequestBuilder
{
    public OneDriveRequest(RestService service, HttpMethod httpMethod, String path, String extraPath, Map queryParams, InputStream input, MediaType contentType)
    {
        super(service, httpMethod, path, extraPath, queryParams, null, input, contentType);
        // This is always "file", whatever was passed in. getBody uses getExtraPath() as the name
        // of the upload part.
        this.extraPath = "file";
    }
    
    @Override
    protected final void prepare(){
        // A streamed POST gets a fixed name, which getContentType uses as the multipart boundary.
        // Other requests keep none.
        if ((this.method == HttpMethod.POST) && (this.getStream() != null)) {
            super.setName("A300x");
        }
    }
    
    @Override
    public final boolean isBodyless(){
        // A streamed POST reports itself as bodyless. Every other case defers to the base class.
        if (this.method == HttpMethod.POST) {
            if (this.getStream() != null) {
                return true;
            } else {
                return super.isBodyless();
            }
        } else {
            return super.isBodyless();
        }
    }
    
    /**
     * A {@code POST} without a stream, a {@code PUT} or a {@code MOVE} request uses the
     * service's accept type; otherwise a multipart type with the boundary is used when one is set.
     */
    @Override
    public final MediaType getContentType(){
        // && binds before ||, so the stream test applies only to POST.
        if ((this.method == HttpMethod.POST) && (this.getStream() == null) || (this.method == HttpMethod.PUT) || (this.method == HttpMethod.MOVE)) 
            return getServiceAcceptType();
        else {
            if(this.getName() == null)
                return super.getContentType();
            else {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("boundary", this.getName());
                // For example, multipart/form-data;boundary=A300x.
                return new MediaType(MediaType.MULTIPART_FORM_DATA_TYPE.getType(), MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype(), parameters);
            }
        }
    }

    @Override
    protected final String getAuthHeaderName() {
        return "Authorization";
    }
    
    private String getFileName(){
      // This is only reached for streamed POSTs, whose params hold "file" from uploadFile. Without
      // that key it throws NullPointerException.
      return this.queryParams.get("file").toString();
    }

    @Override
    protected final String getAuthHeaderValue() {
        // Produces "Bearer " followed by the current access token.
        return new StringBuilder().append("Bearer ").append(this.getAccessToken()).toString();
    }
    
    /**
     * <div style="width:487px;border:1px solid grey;margin:0px;padding:5px;text-align:left;">
     * Specifies which type of object is used as the message body of this request.<br>
     * {@code GET} and {@code DELETE} requests do not include a message body, in this case it will return {@code null}.
     * </div>
     *  
     * @return {@code null} or the JSON {@code String}
     * representation of the {@code queryParams} if the request does not have an input stream
     * or the {@code FormDataMultipart} object containing the input stream and the file name.
     */
    @Override
    @SneakyThrows
    protected final Object getBody(){
        if (this.method == HttpMethod.GET || this.method == HttpMethod.DELETE) {
            return null;
        } else if (this.method == HttpMethod.POST && this.getStream() != null) {
            final FormDataMultiPart multPart = new FormDataMultiPart();
            
            final StreamDataBodyPart streamBodyPart = new StreamDataBodyPart(this.getExtraPath(), this.getStream(), this.getFileName(), MediaType.APPLICATION_OCTET_STREAM_TYPE);
            streamBodyPart.setFormDataContentDisposition(new FileContentDisposition(FormDataContentDisposition.name("file").fileName(this.getFileName()).build()));
            final MultivaluedMap<String, String> headers = streamBodyPart.getHeaders();
            // This overwrites any earlier value with the text from FileContentDisposition, and the
            // next line sets the part type to application/octet-stream.
            headers.putSingle("Content-Disposition", streamBodyPart.getContentDisposition().toString());
            headers.putSingle("Content-Type", streamBodyPart.getMediaType().toString());
            
            multPart.bodyPart(streamBodyPart);
            return multPart;
        } else if (this.method == HttpMethod.PUT || (this.method == HttpMethod.POST && this.getStream() == null) || this.method == HttpMethod.MOVE) {
            // For these methods the params map is serialised with Jackson into a JSON string body.
            final Map bodyObject = this.queryParams;
            final ObjectMapper reqBody = new ObjectMapper();
            
            final ByteArrayOutputStream jsonStrByOutputStream = new ByteArrayOutputStream();
            reqBody.writeValue(jsonStrByOutputStream, bodyObject);
            return new String(jsonStrByOutputStream.toString("UTF-8"));
        } else {
            return null;
        }
    }
}
