/*
 * Request type that ObsService creates for each call it makes. It gives a bodied POST an
 * octet-stream content type, sends the base class's token under the X-Auth-Token header, and uses
 * the base body entity unchanged.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.RestService;
import com.ixdaria.afc.cloud.restclient.RestServiceRequest;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

/**
 * Utility class to perform a <tt>GET</tt> or a <tt>POST</tt> request using web service call to a
 * OBS compliant cloud service.
 */
public class GetPostRequest extends RestServiceRequest {
  public GetPostRequest(RestService client,
      RestRequest command,
      String path,
      String name,
      Map<String, Object> meta,
      Map<String, Object> headers,
      InputStream in,
      MediaType type,
      File fd)
  {
    super(client, command, path, name, meta, headers, in, type, fd);
  }

  @Override
  protected void prepareBody() {
    // Only a POST that has a body entity and no content type yet gets one. A POST already marked
    // as JSON keeps JSON, and a GET is never touched here.
    if (requestMethod == RestRequest.POST && getContentType() == null && getBodyEntity() != null) {
      setContentType(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }
  }

  @Override
  protected String getAuthHeaderName() {
    return "X-Auth-Token";
  }

  @Override
  protected String getAuthToken() {
    return getToken();
  }

  @Override
  protected Entity getEntity() {
    return getBodyEntity();
  }

  @Override
  public boolean isRetryable() {
    return false;
  }

  @Override
  public boolean isIdempotent() {
    // GET and POST report true; any other method falls through to false.
    if (requestMethod == RestRequest.GET
        || requestMethod == RestRequest.POST) {
      return true;
    }

    return false;
  }
}
