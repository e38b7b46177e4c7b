/*
 * PUT counterpart of GetPostRequest: it passes no File to the base constructor, authenticates with
 * the base token under X-Auth-Token, and reports itself as not retryable.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.RestService;
import com.ixdaria.afc.cloud.restclient.RestServiceRequest;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

/**
 * Utility class to perform a <tt>PUT</tt> request using web service call to a OBS compliant cloud
 * service.
 */
public class PutRequest extends RestServiceRequest {
  public PutRequest(RestService client,
      RestRequest command,
      String path,
      String name,
      Map<String, Object> meta,
      Map<String, Object> headers,
      InputStream in,
      MediaType type)
  {
    super(client, command, path, name, meta, headers, in, type);
  }

  @Override
  protected void prepareBody() {
    // Unlike the POST rule, any PUT with a body entity is set to octet-stream even when a content
    // type was already given, which replaces that type. A PUT without a body entity keeps whatever
    // type it had.
    if (requestMethod == RestRequest.PUT && getBodyEntity() != null) {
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
}
