/*
 * Client for OBS user, policy, advertisement and remote-action calls, each sent as POST to baseUrl
 * plus a command path. Public helpers build a URL-encoded query map and a raw header map, then
 * enter a chain (sendRequest, sendRequestWithQuery, sendRequestWithBody, performRequest,
 * performRequestWithType) in which each step fills one more argument with null, ending in
 * performRequestWithFile. That method checks authentication, appends the client's version, OS, IP
 * and host as query parameters, and calls executeRequest; createRequest overrides the base factory
 * so that requests are GetPostRequests. Stream-returning methods hand the caller an open response,
 * while the void ones close it themselves.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudRequestException;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.RestClient;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestService;
import com.ixdaria.afc.cloud.restclient.RestServiceRequest;
import com.ixdaria.afc.codec.UrlEncoder;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.SoftwareVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.MediaType;

/**
 * Provides Cloud Object Storage services for OBS back-end.
 */
class ObsService extends RestService implements IConstant {
  // the base url used by Object Storage Service
  private final String baseUrl;

  /**
   * Never null, because the constructor checks it. Its version string is sent URL-encoded as the
   * ver query parameter by performRequestWithFile, which every public call goes through.
   */
  private final SoftwareVersion softwareVersion;

  public ObsService(RestClient config, ObsAccessInfo accountInfo,
      SoftwareVersion softwareVersion)
  {
    super(config, accountInfo, true, true);

    // The check runs after super(...) but before baseUrl is built, so a null version aborts
    // construction with a RuntimeException.
    if (softwareVersion == null) {
      throw new RuntimeException("[ObsService] softwareVersion == null");
    }

    // pre-set base url
    baseUrl = getProtocol() + accountInfo.getHost() + ":" + accountInfo.getPort();

    this.softwareVersion = softwareVersion;
  }

  public String getProtocol() {
    return ObsConfig.isHttpsEnabled() ? "https://" : "http://";
  }

  public String getBaseUrl() {
    // Has no trailing slash, so command paths are expected to start with '/', as "/rdr" and
    // "/obs/obc/json" do.
    return baseUrl;
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.WILDCARD_TYPE;
  }

  public ObsClient getObsClient() {
    // Casts the base client. A service built with a RestClient that is not an ObsClient throws
    // ClassCastException here and from getClient, which delegates to this method.
    return (ObsClient) super.getClient();
  }

  /**
   * Overrides {@link RestService#createRequest(RestRequest, String, String, Map, Map,
   * InputStream, MediaType, File)} to prepare the headers before creating the request.
   */
  @Override
  protected RestServiceRequest createRequest(RestRequest command,
      String path,
      String name,
      Map<String, Object> query,
      Map<String, Object> headers,
      InputStream body,
      MediaType contentType,
      File file)
  {
    // Runs HeaderUtils.prepareHeaders on the header map first, then hands that same map to the
    // request. The query map fills the request's meta slot.
    HeaderUtils.prepareHeaders(headers);
    return new GetPostRequest(this, command, path, name, query, headers, body, contentType, file);
  }

  /**
   * Sends a request using the <tt>POST</tt> method that expects an InputStream response.
   * <b>Important note: the response InputStream returned will have to be closed and
   * disposed by the caller before returning.</b>
   */
  public InputStream sendRequest(String command,
      String name,
      Map<String, Object> query)
          throws RestClientException, CloudRequestException
  {
    // The map given here goes into the headers slot of sendRequestWithQuery, and the query
    // parameters start as null, so only the ver, os, ip and host parameters reach the query
    // string. locateBackupServer's credential map travels this way.
    return sendRequestWithQuery(command, name, query, null);
  }

  /**
   * Sends a request using the <tt>POST</tt> method that expects an InputStream response.
   * <b>Important note: the response InputStream returned will have to be closed and
   * disposed by the caller before returning.</b>
   */
  public InputStream sendRequestWithQuery(String command,
      String name,
      Map<String, Object> headers,
      Map<String, Object> params)
          throws RestClientException, CloudRequestException
  {
    // Passes a null body, which later becomes the body argument of executeRequest.
    return sendRequestWithBody(command, name, headers, params, null);
  }

  /**
   * Sends a request with <code>body</code> using the <tt>POST</tt> method that expects an
   * InputStream response. <b>Important note: the response InputStream returned will have to be
   * closed and disposed by the caller before returning.</b>
   */
  public InputStream sendRequestWithBody(String command,
      String name,
      Map<String, Object> headers,
      Map<String, Object> params,
      InputStream body)
          throws RestClientException, CloudRequestException
  {
    // Fixes the result type to InputStream; the stream stays open until the caller closes it.
    return performRequest(InputStream.class, command, name, headers, params, body);
  }

  public <T> T performRequest(Class<T> returnClass,
      String command,
      String name,
      Map<String, Object> headers,
      Map<String, Object> params,
      InputStream body)
          throws RestClientException, CloudRequestException
  {
    // Leaves the accept type null; among the shown calls, only the /obs/obc/json ones ask for
    // JSON.
    return performRequestWithType(returnClass, command, name, headers, params, body, null);
  }

  public <T> T performRequestWithType(Class<T> returnClass,
      String command,
      String name,
      Map<String, Object> headers,
      Map<String, Object> params,
      InputStream body,
      MediaType acceptType)
          throws RestClientException, CloudRequestException
  {
    // Ends the chain with a null file.
    return performRequestWithFile(returnClass, command, name, headers, params, body, acceptType,
        null);
  }

  public <T> T performRequestWithFile(Class<T> returnClass,
      String command,
      String name,
      Map<String, Object> headers,
      Map<String, Object> params,
      InputStream body,
      MediaType acceptType,
      File file)
          throws RestClientException, CloudRequestException
  {
    // Authentication is checked before the command, so an unauthenticated call with an empty
    // command reports the authentication error.
    if (!isAuthenticated()) {
      throw new RestClientException("[ObsService.performRequest] ObsService is not authenticated");
    }

    if (command == null || "".equals(command)) {
      throw new CloudRequestException("[ObsService.performRequest] path cannot be null or empty.");
    }

    // The call name becomes a one-element array, e.g. "getUserPolicy" gives {"getUserPolicy"}; a
    // null name gives an empty array rather than an array holding null.
    String commands[] = (name != null) ? new String[] {name} : new String[0];
    String path = getBaseUrl() + command;

    // A null map is replaced so the four client entries always have somewhere to go. A caller's
    // map is changed in place and keeps them afterwards, and an unmodifiable map would make put
    // throw UnsupportedOperationException.
    if (params == null) {
      params = new TreeMap<String, Object>();
    }

    // add software version to the parameters
    params.put("ver", UrlEncoder.encode(softwareVersion.getVersion()));

    // add os information to the parameters
    params.put("os", UrlEncoder.encode(GlobalConfig.OS_NAME));

    // add ip information to the parameters
    params.put("ip", UrlEncoder.encode(GlobalConfig.getIpAddress()));

    // add host information to the parameters
    params.put("host", UrlEncoder.encode(GlobalConfig.getHostName()));

    // Every request from this class goes out as POST whatever the call. The query map now holds
    // URL-encoded values, while the header map still holds the raw values the callers put in.
    return executeRequest(RestRequest.POST, returnClass, null, path, commands,
        params, headers, body, acceptType);
  }

  /**
   * Sends getUserPolicy to the account's path prefix plus /policy, with the username both
   * URL-encoded as query parameter u and raw in a header. The caller must close the returned
   * stream.
   */
  public InputStream fetchUserPolicy(
      String username,
      String password,
      String personalKey)
          throws RestClientException, CloudRequestException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/policy";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    // The access token header is added only for a non-null, non-empty key; a null or "" key sends
    // just the username and password.
    if (personalKey != null && !"".equals(personalKey)) {
      headers.put("X-RSW-custom-encode-accessToken", personalKey);
    }

    return sendRequestWithQuery(command, "getUserPolicy", headers, params);
  }

  /**
   * Same /user call shape as the policy fetch, with timezone always put, even when null.
   */
  public InputStream fetchUserProfile(
      String username,
      String password,
      String timezone,
      String actionType,
      String personalKey,
      boolean isByCbk)
          throws RestClientException, CloudRequestException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/user";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);
    headers.put("X-RSW-custom-encode-timezone", timezone);

    // actionType and personalKey are each optional in the same way: a null or empty value omits
    // its header.
    if (actionType != null && !"".equals(actionType)) {
      headers.put("X-RSW-custom-encode-actionType", actionType);
    }

    if (personalKey != null && !"".equals(personalKey)) {
      headers.put("X-RSW-custom-encode-accessToken", personalKey);
    }

    // The cbkGo header is sent as "Y" only when isByCbk is true; false omits it rather than
    // sending another value.
    if (isByCbk) {
      headers.put("X-RSW-custom-encode-cbkGo", "Y");
    }

    return sendRequestWithQuery(command, "getUserProfile", headers, params);
  }

  /**
   * Registers a trial user through the addTrialUser call on prefix/user, passing all six details
   * as headers; alias, email and language are put even when null.
   */
  public void addTrialUser(
      String username,
      String password,
      String timezone,
      String alias,
      String email,
      String language)
          throws CloudException, RestClientException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/user";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);
    headers.put("X-RSW-custom-encode-timezone", timezone);
    headers.put("X-RSW-custom-encode-alias", alias);
    headers.put("X-RSW-custom-encode-email", email);
    headers.put("X-RSW-custom-encode-language", language);

    // The response body is never read: success means the request returned without an exception.
    // The stream is closed at once so it is not left open, and a failing close is rethrown as a
    // CloudException.
    InputStream in = sendRequestWithQuery(command, "addTrialUser", headers, params);
    try {
      in.close();
    } catch (IOException ioe) {
      throw new CloudException("[ObsService.addTrialUser] Failed to close InputStream returned",
          ioe);
    }
  }

  public void resetUserPassword(String username)
      throws CloudException, RestClientException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/user";
    // A fixed literal fills the password header instead of a caller value, so only the username
    // comes from the caller.
    String password = "dummy"; // this is a dummy password

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    // As in addTrialUser, the response is closed without being read.
    InputStream in = sendRequestWithQuery(command, "resetUserPassword", headers, params);
    try {
      in.close();
    } catch (IOException ioe) {
      throw new CloudException("[ObsService.resetUserPassword] Failed to close InputStream returned",
          ioe);
    }
  }

  /**
   * Same /user path and credential headers as the other user calls, but the caller's stream is the
   * request body. GetPostRequest marks that body as octet-stream when no content type has been
   * set.
   */
  public void setUserProfile(
      String username,
      String password,
      InputStream body)
          throws CloudException, RestClientException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/user";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    InputStream in = sendRequestWithBody(command, "setUserProfile", headers, params, body);
    try {
      in.close();
    } catch (IOException ioe) {
      throw new CloudException("[ObsService.setUserProfile] Failed to close InputStream returned",
          ioe);
    }
  }

  /**
   * Like setUserProfile, but it also sends backupSetId and owner headers, which are put even when
   * null. The accessToken header is sent only when the token is non-empty.
   */
  public void setEncryptionSettings(String username, String password, String accessToken,
      String backupSetId, String owner, InputStream body)
          throws CloudException, RestClientException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/user";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    if (accessToken != null && !"".equals(accessToken)) {
      headers.put("X-RSW-custom-encode-accessToken", accessToken);
    }

    headers.put("X-RSW-custom-encode-backupSetID", backupSetId);
    headers.put("X-RSW-custom-encode-owner", owner);

    InputStream in = sendRequestWithBody(command, "setEncryptionSettings", headers, params, body);
    try {
      in.close();
    } catch (IOException ioe) {
      throw new CloudException("[ObsService.setEncryptionSettings] Failed to close InputStream returned",
          ioe);
    }
  }

  /**
   * Locates the backup server for the user.
   */
  public InputStream locateBackupServer(String userPath, String username, String searchPrefix)
      throws RestClientException, CloudRequestException
  {
    // Unlike the other calls, this path ignores the account's prefix. searchPrefix "/s" and
    // userPath "/u" give "/rdr/s/u/server", and a null part becomes the text "null".
    String command = "/rdr" + searchPrefix
        + userPath
        + "/server";
    String rpassword = "dummy"; // this is a dummy password

    // This map goes to sendRequest, which passes it on as the header map, so these values travel
    // as headers unencoded and no u query parameter is sent; the password is again a fixed
    // literal.
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("X-RSW-custom-encode-username", username);
    params.put("X-RSW-custom-encode-password", rpassword);

    return sendRequest(command, "locateBackupServer", params);
  }

  /**
   * Same request shape as fetchUserPolicy without the token header. The result is asked for as a
   * String, so there is no stream for the caller to close.
   */
  public String getUserBackupDestinationOptions(
      String username,
      String password)
          throws RestClientException, CloudRequestException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/policy";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    return performRequest(String.class, command, "getUserBackupDestinationOptions", headers, params,
        null);
  }

  /**
   * Same credential layout as the policy call but on /advertisement; the returned stream is open
   * and must be closed by the caller.
   */
  public InputStream getAdInfoList(String username, String password)
      throws RestClientException, CloudRequestException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/advertisement";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    return sendRequestWithQuery(command, "getAdInfoList", headers, params);
  }

  /**
   * Identifies the file by the URL-encoded serial query parameter instead of u, so the username
   * travels only as a header.
   */
  public InputStream getAdFile(String username, String password, String adIdSerial)
      throws RestClientException, CloudRequestException
  {
    String command = ((ObsAccessInfo) getAccessInfo()).getPathPrefix()
        + "/advertisement";

    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("serial", UrlEncoder.encode(adIdSerial));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-password", password);

    return sendRequestWithQuery(command, "getAdFile", headers, params);
  }

  /**
   * Posts the body to the fixed /obs/obc/json path, outside the account's prefix, and asks for
   * JSON back. The fresh empty maps mean no custom headers and only the four client query
   * parameters.
   */
  public InputStream updateBackupSet(InputStream body)
      throws RestClientException, CloudRequestException {
    return performRequestWithType(InputStream.class, "/obs/obc/json", "UpdateBackupSet.do",
        new TreeMap<String, Object>(), new TreeMap<String, Object>(), body,
        MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * Same shape as updateBackupSet, differing only in the call name.
   */
  public InputStream updateHostInfo(InputStream body)
      throws RestClientException, CloudRequestException {
    return performRequestWithType(InputStream.class, "/obs/obc/json", "UpdateHostInfo.do",
        new TreeMap<String, Object>(), new TreeMap<String, Object>(), body,
        MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * Same shape as updateBackupSet, differing only in the call name.
   */
  public InputStream isRemoteActionSupported(InputStream body)
      throws RestClientException, CloudRequestException {
    return performRequestWithType(InputStream.class, "/obs/obc/json", "IsRemoteActionSupported.do",
        new TreeMap<String, Object>(), new TreeMap<String, Object>(), body,
        MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * Same shape as updateBackupSet, differing only in the call name.
   */
  public InputStream interruptRemoteAction(InputStream body)
      throws RestClientException, CloudRequestException {
    return performRequestWithType(InputStream.class, "/obs/obc/json", "InterruptRemoteAction.do",
        new TreeMap<String, Object>(), new TreeMap<String, Object>(), body,
        MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * Same shape as updateBackupSet, differing only in the call name.
   */
  public InputStream doRemoteAction(InputStream body)
      throws RestClientException, CloudRequestException {
    return performRequestWithType(InputStream.class, "/obs/obc/json", "DoRemoteAction.do",
        new TreeMap<String, Object>(), new TreeMap<String, Object>(), body,
        MediaType.APPLICATION_JSON_TYPE);
  }

  /**
   * Sends no password header. email and the sub-admin host from ObsConfig are added only when
   * non-null, and isResend is put as a Boolean object rather than a string.
   */
  public String sendMfaPasscode(String username, String countryCode, String phoneNumber,
      String email, boolean isResend) throws RestClientException, CloudRequestException
  {
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-countryCode", countryCode);
    headers.put("X-RSW-custom-encode-phoneNumber", phoneNumber);
    if (email != null) {
      headers.put("X-RSW-custom-encode-email", email);
    }
    headers.put("X-RSW-custom-encode-resend", isResend);
    String subAdminHost = ObsConfig.getSubAdminHost();
    if (subAdminHost != null) {
      headers.put("X-RSW-custom-encode-subAdminHost", subAdminHost);
    }

    return performRequest(String.class, ((ObsAccessInfo) getAccessInfo()).getPathPrefix() + "/user",
        "sendMfaPasscode", headers, params, null);
  }

  /**
   * Follows the same optional email and sub-admin host rules as sendMfaPasscode, plus
   * passcodePrefix and passcode, which are always put.
   */
  public String verifyMfaPasscode(String username, String countryCode, String phoneNumber,
      String email, String passcodePrefix, String passcode)
          throws RestClientException, CloudRequestException
  {
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-countryCode", countryCode);
    headers.put("X-RSW-custom-encode-phoneNumber", phoneNumber);
    if (email != null) {
      headers.put("X-RSW-custom-encode-email", email);
    }
    headers.put("X-RSW-custom-encode-passcodePrefix", passcodePrefix);
    headers.put("X-RSW-custom-encode-passcode", passcode);
    String subAdminHost = ObsConfig.getSubAdminHost();
    if (subAdminHost != null) {
      headers.put("X-RSW-custom-encode-subAdminHost", subAdminHost);
    }

    return performRequest(String.class, ((ObsAccessInfo) getAccessInfo()).getPathPrefix() + "/user",
        "verifyMfaPasscode", headers, params, null);
  }

  /**
   * Sends only the username and email headers, with no password; email is put even when null.
   */
  public String recoverMfaPhoneNumber(String username, String email)
      throws RestClientException, CloudRequestException {
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("u", UrlEncoder.encode(username));

    final Map<String, Object> headers = new TreeMap<String, Object>();
    headers.put("X-RSW-custom-encode-username", username);
    headers.put("X-RSW-custom-encode-email", email);

    return performRequest(String.class, ((ObsAccessInfo) getAccessInfo()).getPathPrefix() + "/user",
        "recoverMfaPhoneNumber", headers, params, null);
  }

  public String updateLastLoginStatus(String username, String password, String deviceId,
      DeviceType deviceType, long lastLoginTime) throws RestClientException, CloudRequestException
  {
    // The map built here fills the headers position of performRequest, and an empty map takes the
    // query position. So only the four client parameters reach the query, and no u parameter is
    // sent.
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("X-RSW-custom-encode-username", username);
    params.put("X-RSW-custom-encode-password", password);
    String subAdminHost = ObsConfig.getSubAdminHost();
    if (subAdminHost != null) {
      params.put("X-RSW-custom-encode-subAdminHost", subAdminHost);
    }
    params.put("X-RSW-custom-encode-deviceId", deviceId);
    // deviceType must be non-null, because name() on null throws NullPointerException before any
    // request is made; lastLoginTime goes in as a boxed Long.
    params.put("X-RSW-custom-encode-deviceType", deviceType.name());
    params.put("X-RSW-custom-encode-loginTime", lastLoginTime);


    return performRequest(String.class, ((ObsAccessInfo) getAccessInfo()).getPathPrefix() + "/user",
        "updateLastLoginStatus", params, new TreeMap<String, Object>(), null);
  }

  /**
   * Same header-only credential layout as updateLastLoginStatus, without the device details.
   */
  public String getMobileAppInfo(String username, String password)
      throws RestClientException, CloudRequestException {
    final Map<String, Object> params = new TreeMap<String, Object>();
    params.put("X-RSW-custom-encode-username", username);
    params.put("X-RSW-custom-encode-password", password);
    String subAdminHost = ObsConfig.getSubAdminHost();
    if (subAdminHost != null) {
      params.put("X-RSW-custom-encode-subAdminHost", subAdminHost);
    }

    return performRequest(String.class, ((ObsAccessInfo) getAccessInfo()).getPathPrefix() + "/user",
        "getMobileAppInfo", params, new TreeMap<String, Object>(), null);
  }

  @Override
  public RestClient getClient() {
    // Returns the cast ObsClient, so callers of the base getClient get the same object as
    // getObsClient.
    return getObsClient();
  }
}
