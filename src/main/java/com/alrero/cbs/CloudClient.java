/*
 * Talks to Microsoft Graph through java.net.http and org.json for one drive account. Each drive
 * operation builds its URL with itemUrl from a path, then sends through call, which adds the
 * bearer token from token(). Non-success answers become a ServiceRequestException through failure.
 * token() keeps the access token and its expiry in fields shared by all calls and refreshes them
 * under the object's lock. setAccess must supply a refresh token before the first call, or token()
 * fails with a 401 ServiceRequestException.
 */
package com.alrero.cbs;

import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.UploadContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Graph client for one OneDrive-for-Business account. Items are addressed by path below
 * the drive root. The access token comes from the account's refresh token (OAuth2 refresh grant at
 * the token URL, with the client id) and is renewed when it expires or the service answers 401.
 * Content up to SIMPLE_UPLOAD_LIMIT bytes goes up in one request; larger content through an upload
 * session, in chunks of UPLOAD_CHUNK bytes.
 */
public class CloudClient
{
	public static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";
	public static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
	public static final long SIMPLE_UPLOAD_LIMIT = 4L * 1024 * 1024;
	/** Graph wants upload-session chunks in multiples of 320 KiB. */
	public static final int UPLOAD_CHUNK = 10 * 320 * 1024;

	private final CloudType type;
	private final CloudSettings settings;
	/**
	 * Kept without a trailing slash, because URLs are built by appending "/drives", "/users" and
	 * similar paths.
	 */
	private String baseUrl = GRAPH_URL;
	private String tokenUrl = TOKEN_URL;
	private final String clientId;
	private final String secret;
	private final String userId;
	/**
	 * Replaced whenever a token reply carries a new one, so the value passed to setAccess may be
	 * superseded.
	 */
	private String refreshToken;
	private String accessToken;
	/**
	 * Epoch milliseconds after which the cached access token is refreshed before use.
	 */
	private long accessExpiry;
	/**
	 * Follows redirects under the NORMAL policy, which excludes a switch from https to http; this
	 * one client serves every request of the object.
	 */
	private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	public CloudClient(CloudType type, CloudSettings settings, String clientId, String secret, String userId)
	{
		this.type = type;
		this.settings = settings;
		this.clientId = clientId;
		this.secret = secret;
		this.userId = userId;
	}

	/**
	 * The account's refresh token, and the Graph and token service URLs (null keeps Microsoft's).
	 */
	public void setAccess(String refreshToken, String serviceUrl, String tokenUrl)
	{
		this.refreshToken = refreshToken;
		if (serviceUrl != null) {
			// Only the service URL loses a trailing slash; the token URL is used exactly as given.
			this.baseUrl = strip(serviceUrl);
		}
		if (tokenUrl != null) {
			this.tokenUrl = tokenUrl;
		}
	}

	private static String strip(String url)
	{
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public CloudType getType()
	{
		return type;
	}

	public CloudSettings getSettings()
	{
		return settings;
	}

	// ------------------------------------------------------------------ token

	private static String form(String k, String v)
	{
		// URLEncoder form-encodes, so a space becomes "+", which suits this form body but not URL
		// paths (encodePath changes it).
		return URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the cached token unless renew is set or the token has expired. Otherwise it posts
	 * the refresh grant, stores the new token and expiry, and adopts any new refresh token in the
	 * reply. Being synchronized, concurrent refreshes run one at a time.
	 */
	private synchronized String token(boolean renew) throws ServiceRequestException, IOException
	{
		if (!renew && accessToken != null && System.currentTimeMillis() < accessExpiry) {
			return accessToken;
		}
		if (refreshToken == null || refreshToken.length() == 0) {
			throw new ServiceRequestException(401, "invalid_grant", "[CloudClient.token] No refresh token in the destination settings");
		}
		String body = form("client_id", clientId) + "&" + form("grant_type", "refresh_token") + "&" + form("refresh_token", refreshToken) + "&"
			+ form("scope", "https://graph.microsoft.com/.default offline_access");
		// Without a secret, the grant carries the client id alone.
		if (secret != null && secret.length() > 0) {
			body += "&" + form("client_secret", secret);
		}
		HttpRequest req = HttpRequest.newBuilder(URI.create(tokenUrl)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> resp = send(req);
		// The reply is read as JSON whatever the status; its error and error_description fields
		// make the exception message.
		JSONObject json = new JSONObject(resp.body());
		if (resp.statusCode() != 200) {
			throw new ServiceRequestException(resp.statusCode(), json.optString("error", null), "[CloudClient.token] Token refused: " + json.optString("error_description", json.optString("error")));
		}
		accessToken = json.getString("access_token");
		// Expiry is set 60 seconds early: expires_in 3600 gives a token that is reused for 3540
		// seconds, and a reply without expires_in counts as 3600.
		accessExpiry = System.currentTimeMillis() + 1000L * (json.optLong("expires_in", 3600) - 60);
		if (json.has("refresh_token")) {
			refreshToken = json.getString("refresh_token");
		}
		return accessToken;
	}

	/**
	 * Plain send for the token request and the upload chunks, which carry no bearer token; an
	 * interruption restores the thread's interrupt flag and surfaces as IOException.
	 */
	private HttpResponse<String> send(HttpRequest req) throws IOException
	{
		try {
			return http.send(req, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("[CloudClient] interrupted", e);
		}
	}

	/**
	 * Called on each attempt for a fresh builder, because the Authorization header is added to the
	 * builder, and a reused builder would carry the old token as well.
	 */
	private interface RequestMaker
	{
		HttpRequest.Builder make();
	}

	/**
	 * Sends with the bearer token; one 401 renews the token and retries.
	 */
	private <T> HttpResponse<T> call(RequestMaker maker, HttpResponse.BodyHandler<T> handler) throws ServiceRequestException, IOException
	{
		// The first attempt uses the cached token; after one 401 the retry forces a refresh, and a
		// second 401 goes back to the caller as an ordinary response.
		boolean renew = false;
		while (true) {
			HttpRequest req = maker.make().header("Authorization", "Bearer " + token(renew)).build();
			HttpResponse<T> resp;
			try {
				resp = http.send(req, handler);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("[CloudClient] interrupted", e);
			}
			if (resp.statusCode() == 401 && !renew) {
				renew = true;
				continue;
			}
			return resp;
		}
	}

	/**
	 * Builds the exception from Graph's error object, {"error":{"code","message"}}, when the body
	 * is a JSON string; any other body, such as a stream, leaves the code null and the message
	 * empty.
	 */
	private static ServiceRequestException failure(String op, HttpResponse<?> resp)
	{
		String code = null, msg = "";
		Object body = resp.body();
		if (body instanceof String && ((String) body).startsWith("{")) {
			JSONObject err = new JSONObject((String) body).optJSONObject("error");
			if (err != null) {
				code = err.optString("code", null);
				msg = err.optString("message", "");
			}
		}
		return new ServiceRequestException(resp.statusCode(), code, "[CloudClient." + op + "] HTTP " + resp.statusCode() + (code != null ? " " + code : "") + ": " + msg);
	}

	// ------------------------------------------------------------------ addressing

	private static String encodePath(String path)
	{
		// "/Backups//my file.txt" gives "Backups/my%20file.txt": empty segments from leading,
		// trailing or doubled slashes are dropped, each segment is encoded on its own, and "+"
		// becomes "%20".
		StringBuilder sb = new StringBuilder();
		for (String seg : path.split("/")) {
			if (seg.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return sb.toString();
	}

	/**
	 * URL of the item at path, with an optional ":/suffix" (e.g. "content", "children").
	 */
	private String itemUrl(String driveId, String path, String suffix)
	{
		// With driveId "d1", path "a b/c" and suffix "content" this gives
		// base/drives/d1/root:/a%20b/c:/content; a null or empty path addresses the root itself,
		// as base/drives/d1/root/content.
		String p = path == null ? "" : encodePath(path);
		String root = baseUrl + "/drives/" + driveId + "/root";
		if (p.length() == 0) {
			return suffix == null ? root : root + "/" + suffix;
		}
		return root + ":/" + p + (suffix == null ? "" : ":/" + suffix);
	}

	// ------------------------------------------------------------------ operations

	/**
	 * Id of the user's drive (of the given user, or of the signed-in one).
	 */
	public String getDriveId() throws ServiceRequestException, IOException
	{
		// An encoded user id selects that user's drive; a null or empty id falls back to the
		// signed-in account through /me.
		final String url = baseUrl + (userId != null && userId.length() > 0 ? "/users/" + URLEncoder.encode(userId, StandardCharsets.UTF_8) : "/me") + "/drive";
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).GET(), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw failure("getDriveId", resp);
		}
		return new JSONObject(resp.body()).getString("id");
	}

	/**
	 * The item at path, or null when there is none.
	 */
	public JSONObject getItem(String driveId, String path) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, path, null);
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).GET(), HttpResponse.BodyHandlers.ofString());
		// 404 maps to null, so callers can test existence without catching; any other non-200
		// status throws.
		if (resp.statusCode() == 404) {
			return null;
		}
		if (resp.statusCode() != 200) {
			throw failure("getItem", resp);
		}
		return new JSONObject(resp.body());
	}

	/**
	 * Every child of the folder at path, following the service's next links.
	 */
	public List<JSONObject> listChildren(String driveId, String path) throws ServiceRequestException, IOException
	{
		List<JSONObject> out = new ArrayList<JSONObject>();
		String next = itemUrl(driveId, path, "children");
		// Loops until a page has no @odata.nextLink, which is an absolute URL used as is; every
		// page is gathered in memory before returning.
		while (next != null) {
			final String url = next;
			HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).GET(), HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != 200) {
				throw failure("listChildren", resp);
			}
			JSONObject page = new JSONObject(resp.body());
			JSONArray items = page.optJSONArray("value");
			for (int i = 0; items != null && i < items.length(); i++) {
				out.add(items.getJSONObject(i));
			}
			next = page.optString("@odata.nextLink", null);
		}
		return out;
	}

	public InputStream download(String driveId, String path) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, path, "content");
		HttpResponse<InputStream> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).GET(), HttpResponse.BodyHandlers.ofInputStream());
		if (resp.statusCode() != 200) {
			// A failed download's body is read whole into the message; on success the open stream
			// goes to the caller, who must close it.
			byte[] b = resp.body().readAllBytes();
			throw new ServiceRequestException(resp.statusCode(), null, "[CloudClient.download] HTTP " + resp.statusCode() + ": " + new String(b, StandardCharsets.UTF_8));
		}
		return resp.body();
	}

	public boolean delete(String driveId, String path) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, path, null);
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).DELETE(), HttpResponse.BodyHandlers.ofString());
		// An item that is already gone answers false instead of throwing, so repeated deletes do
		// not fail.
		if (resp.statusCode() == 404) {
			return false;
		}
		if (resp.statusCode() != 204 && resp.statusCode() != 200) {
			throw failure("delete", resp);
		}
		return true;
	}

	public JSONObject createFolder(String driveId, String parentPath, String name) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, parentPath, "children");
		// conflictBehavior "fail" makes an existing item of the same name an error from the
		// service, raised here through failure.
		final String body = new JSONObject().put("name", name).put("folder", new JSONObject()).put("@microsoft.graph.conflictBehavior", "fail").toString();
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body)), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 201 && resp.statusCode() != 200) {
			throw failure("createFolder", resp);
		}
		return new JSONObject(resp.body());
	}

	/**
	 * Renames and/or moves the item at path.
	 */
	public void move(String driveId, String path, String newParentPath, String newName) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, path, null);
		// A null or empty parent path moves the item to the drive root, not to its current folder;
		// otherwise the encoded parent path follows "/drive/root:/".
		String parent = "/drive/root" + (newParentPath == null || encodePath(newParentPath).length() == 0 ? "" : ":/" + encodePath(newParentPath));
		final String body = new JSONObject().put("name", newName).put("parentReference", new JSONObject().put("path", parent)).toString();
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
			.method("PATCH", HttpRequest.BodyPublishers.ofString(body)), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw failure("move", resp);
		}
	}

	/**
	 * Sets the item's file-system modified time.
	 */
	public void setModified(String driveId, String path, long time) throws ServiceRequestException, IOException
	{
		final String url = itemUrl(driveId, path, null);
		// Instant.toString gives ISO-8601 text in UTC.
		final String body = new JSONObject().put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", Instant.ofEpochMilli(time).toString())).toString();
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
			.method("PATCH", HttpRequest.BodyPublishers.ofString(body)), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw failure("setModified", resp);
		}
	}

	static UploadResult toResult(JSONObject item)
	{
		String modified = item.optString("lastModifiedDateTime", null);
		// Missing fields fall back: id and name to empty strings, size to 0, and an absent
		// modified time to 0.
		return new UploadResult(item.optString("id"), item.optString("name"), item.optLong("size"), modified == null ? 0L : Instant.parse(modified).toEpochMilli());
	}

	/**
	 * Uploads the content to path, replacing any file there.
	 */
	public UploadResult upload(String driveId, String path, UploadContent content) throws ServiceRequestException, IOException
	{
		final long length = content.getLength();
		// The limit is inclusive: content of exactly 4 MiB (4,194,304 bytes) is read fully into
		// memory and sent in one PUT.
		if (length <= SIMPLE_UPLOAD_LIMIT) {
			InputStream in = content.getInputStream();
			final byte[] data;
			try {
				data = in.readAllBytes();
			} finally {
				in.close();
			}
			final String url = itemUrl(driveId, path, "content");
			HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/octet-stream")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(data)), HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != 200 && resp.statusCode() != 201) {
				throw failure("upload", resp);
			}
			return toResult(new JSONObject(resp.body()));
		}

		final String sessionUrl = itemUrl(driveId, path, "createUploadSession");
		// The session is created with "replace", so an existing file at the path is overwritten.
		final String body = new JSONObject().put("item", new JSONObject().put("@microsoft.graph.conflictBehavior", "replace")).toString();
		HttpResponse<String> resp = call(() -> HttpRequest.newBuilder(URI.create(sessionUrl)).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body)), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw failure("createUploadSession", resp);
		}
		String uploadUrl = new JSONObject(resp.body()).getString("uploadUrl");
		InputStream in = content.getInputStream();
		try {
			byte[] chunk = new byte[UPLOAD_CHUNK];
			long offset = 0;
			while (offset < length) {
				// Each chunk is the smaller of UPLOAD_CHUNK and the bytes left: 10,000,000 bytes
				// go as three chunks of 3,276,800 and a last one of 169,600, with ranges 0-3276799
				// through 9830400-9999999. readNBytes fills the chunk unless the stream ends
				// early.
				int n = in.readNBytes(chunk, 0, (int) Math.min(chunk.length, length - offset));
				// A stream shorter than the length that getLength reports fails here; bytes beyond
				// that length are never read.
				if (n <= 0) {
					throw new IOException("[CloudClient.upload] Content ended at " + offset + " of " + length + " bytes");
				}
				// The upload URL carries its own authorisation, so no bearer token is sent.
				HttpRequest put = HttpRequest.newBuilder(URI.create(uploadUrl)).header("Content-Range", "bytes " + offset + "-" + (offset + n - 1) + "/" + length)
					.PUT(HttpRequest.BodyPublishers.ofByteArray(chunk, 0, n)).build();
				HttpResponse<String> r = send(put);
				offset += n;
				// A 200 or 201 carries the finished item and ends the upload, a 202 goes on to the
				// next chunk, and any other status throws.
				if (r.statusCode() == 200 || r.statusCode() == 201) {
					return toResult(new JSONObject(r.body()));
				}
				if (r.statusCode() != 202) {
					throw failure("upload", r);
				}
			}
			// Reached when every byte was sent but no chunk reply was 200 or 201.
			throw new ServiceRequestException(500, null, "[CloudClient.upload] Upload session ended without an item");
		} finally {
			in.close();
		}
	}

	/**
	 * One Graph request with the account's token (one 401 renews it and retries): url is absolute or a
	 * path below the service URL, jsonBody is JSON or null. Returns status and body; the caller judges
	 * the status.
	 */
	public HttpResponse<String> request(String method, String url, String jsonBody) throws ServiceRequestException, IOException
	{
		// Relative URLs are joined to the service URL with one slash: "me/drive" and "/me/drive"
		// both give base + "/me/drive"; absolute http or https URLs, such as next links, pass
		// through unchanged.
		String full = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + (url.startsWith("/") ? "" : "/") + url;
		return call(() -> HttpRequest.newBuilder(URI.create(full)).header("Content-Type", "application/json")
			.method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody)), HttpResponse.BodyHandlers.ofString());
	}

	/** As request, without a body, answering the body as a stream (binary content); the caller closes it. */
	public HttpResponse<InputStream> requestStream(String method, String url) throws ServiceRequestException, IOException
	{
		// Uses the same URL rule as request; the status is not checked here, so the caller must
		// close the stream even for an error status.
		String full = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + (url.startsWith("/") ? "" : "/") + url;
		return call(() -> HttpRequest.newBuilder(URI.create(full)).method(method, HttpRequest.BodyPublishers.noBody()), HttpResponse.BodyHandlers.ofInputStream());
	}

	public String getServiceUrl()
	{
		return baseUrl;
	}
}
