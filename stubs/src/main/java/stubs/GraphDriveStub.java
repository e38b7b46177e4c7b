package stubs;

// Stand-in for the Microsoft Graph drive endpoints of OneDrive for Business and the Microsoft
// identity token endpoint, for tests on 127.0.0.1. It serves what the Graph client calls: /me/drive
// and /users/{id}/drive, items by path below the drive root (get, children with paging, content
// download through a redirect, simple upload, upload sessions in Content-Range chunks, folder create,
// rename/move, delete); the token endpoint trades refresh tokens it issued for access tokens and
// refuses revoked ones. File contents are stored on disk. It also lists Microsoft 365 groups and teams
// (GET /groups, paged), and can answer directory requests 429 to stand for Graph throttling.
// The directory of a tenant: users with their licences (who sign in with their password through the
// token endpoint's password grant), group members, site collections, the organization, and the
// application registrations an administrator adds (with client secrets).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDriveStub
{
	public static final String DRIVE_ID = "b!drive0001";
	static final int PAGE = 200;

	static final class Item
	{
		String id, name;
		Item parent;
		boolean folder;
		long size, modified = System.currentTimeMillis();
		final Map<String, Item> children = new LinkedHashMap<String, Item>();
	}

	private final File dir;
	private final Item root = new Item();
	private final Map<String, Item> byId = new HashMap<String, Item>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
	static final int GROUP_PAGE = 2;
	private final List<JSONObject> groups = new ArrayList<JSONObject>();
	/** Number of the next directory requests to answer 429 (throttled). */
	public volatile int throttle;
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String>> members = new HashMap<String, List<String>>();
	private final List<JSONObject> sites = new ArrayList<JSONObject>();
	private final List<JSONObject> applications = new ArrayList<JSONObject>();
	public final String tenantId = UUID.randomUUID().toString();
	private HttpServer server;
	private int seq;
	public volatile int sessionChunks;

	public GraphDriveStub(File storageDir)
	{
		dir = storageDir;
		dir.mkdirs();
		root.id = "root01";
		root.name = "root";
		root.folder = true;
		byId.put(root.id, root);
	}

	public int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getServiceUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
	}

	public String getTokenUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/common/oauth2/v2.0/token";
	}

	public String issueRefreshToken()
	{
		String t = "M.R3_" + UUID.randomUUID();
		refreshTokens.put(t, t);
		return t;
	}

	/** Adds a Microsoft 365 group (a team when team is set) to the directory listing. */
	public synchronized void addGroup(String id, String displayName, boolean team)
	{
		groups.add(new JSONObject().put("id", id).put("displayName", displayName).put("groupTypes", new JSONArray().put("Unified"))
			.put("resourceProvisioningOptions", team ? new JSONArray().put("Team") : new JSONArray()));
	}

	/** Adds a user (user principal name, name shown, password; licensed or not); returns its id. */
	public synchronized String addUser(String upn, String displayName, String password, boolean licensed)
	{
		String id = UUID.randomUUID().toString();
		JSONArray lic = new JSONArray();
		if (licensed) {
			lic.put(new JSONObject().put("skuId", "c7df2760-2c81-4ef7-b578-5b5392b571df").put("disabledPlans", new JSONArray()));
		}
		users.add(new JSONObject().put("id", id).put("userPrincipalName", upn).put("displayName", displayName).put("mail", upn)
			.put("accountEnabled", true).put("assignedLicenses", lic));
		passwords.put(upn.toLowerCase(), password);
		return id;
	}

	/** Makes the user (by principal name) a member of the group (by id). */
	public synchronized void addMember(String groupId, String upn)
	{
		members.computeIfAbsent(groupId, k -> new ArrayList<String>()).add(upn);
	}

	/** Adds a site collection; returns its id. */
	public synchronized String addSite(String name)
	{
		String id = "contoso.sharepoint.com," + UUID.randomUUID() + "," + UUID.randomUUID();
		sites.add(new JSONObject().put("id", id).put("name", name).put("displayName", name)
			.put("webUrl", "https://contoso.sharepoint.com/sites/" + name).put("siteCollection", new JSONObject().put("hostname", "contoso.sharepoint.com")));
		return id;
	}

	/** The application registrations (display name, app id, secrets) as Graph holds them. */
	public synchronized List<JSONObject> getApplications()
	{
		return new ArrayList<JSONObject>(applications);
	}

	private JSONObject user(String upn)
	{
		for (JSONObject u : users) {
			if (u.getString("userPrincipalName").equalsIgnoreCase(upn)) {
				return u;
			}
		}
		return null;
	}

	/** The directory: users, group members, sites, organization, application registrations. */
	private boolean directory(HttpExchange ex, String raw, String method) throws IOException
	{
		Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
		Matcher m;
		// $select, $filter and paging are ignored here: all users come back in one response, while
		// Graph pages user lists.
		if (raw.equals("/v1.0/users") && method.equals("GET")) {
			send(ex, 200, new JSONObject().put("value", new JSONArray(users)).toString());
		} else if ((m = Pattern.compile("^/v1\\.0/groups/([^/]+)/(?:transitiveM|m)embers$").matcher(raw)).matches() && method.equals("GET")) {
			JSONArray a = new JSONArray();
			for (String upn : members.getOrDefault(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), new ArrayList<String>())) {
				a.put(user(upn));
			}
			send(ex, 200, new JSONObject().put("value", a).toString());
		} else if (raw.equals("/v1.0/sites") && method.equals("GET")) {
			send(ex, 200, new JSONObject().put("value", new JSONArray(sites)).toString());
		} else if (raw.equals("/v1.0/organization") && method.equals("GET")) {
			send(ex, 200, new JSONObject().put("value", new JSONArray().put(new JSONObject().put("id", tenantId))).toString());
		} else if (raw.equals("/v1.0/applications") && method.equals("GET")) {
			String f = q.getOrDefault("$filter", "");
			JSONArray a = new JSONArray();
			for (JSONObject app : applications) {
				// The OData $filter is not parsed. An application is kept when the filter text
				// contains its quoted display name or app id, so eq, startswith or any other
				// clause naming either value matches in the same way.
				if (f.isEmpty() || f.contains("'" + app.getString("displayName").replace("'", "''") + "'") || f.contains("'" + app.getString("appId") + "'")) {
					a.put(app);
				}
			}
			send(ex, 200, new JSONObject().put("value", a).toString());
		} else if (raw.equals("/v1.0/applications") && method.equals("POST")) {
			JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject app = new JSONObject().put("id", UUID.randomUUID().toString()).put("appId", UUID.randomUUID().toString())
				.put("displayName", body.getString("displayName")).put("signInAudience", body.optString("signInAudience", "AzureADMyOrg"))
				.put("passwordCredentials", new JSONArray());
			applications.add(app);
			send(ex, 201, app.toString());
		} else if ((m = Pattern.compile("^/v1\\.0/applications/([^/]+)/addPassword$").matcher(raw)).matches() && method.equals("POST")) {
			for (JSONObject app : applications) {
				if (app.getString("id").equals(m.group(1))) {
					JSONObject cred = new JSONObject().put("keyId", UUID.randomUUID().toString()).put("secretText", "s~" + UUID.randomUUID())
						.put("displayName", new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
							.optJSONObject("passwordCredential").optString("displayName"));
					app.getJSONArray("passwordCredentials").put(new JSONObject().put("keyId", cred.get("keyId")).put("hint", cred.getString("secretText").substring(0, 3)));
					send(ex, 200, cred.toString());
					return true;
				}
			}
			error(ex, 404, "Request_ResourceNotFound", "The application does not exist.");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * GET /groups: GROUP_PAGE groups a page, the next page linked with a $skiptoken; a $filter on
	 * resourceProvisioningOptions keeps the teams. While throttle is above 0, a request is answered 429
	 * (and throttle counts down).
	 */
	private void groups(HttpExchange ex) throws IOException
	{
		if (throttle > 0) {
			throttle--;
			ex.getResponseHeaders().set("Retry-After", "1");
			error(ex, 429, "TooManyRequests", "Too many requests");
			return;
		}
		Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject g : groups) {
			String f = q.get("$filter");
			// Any $filter that mentions resourceProvisioningOptions keeps every group that has at
			// least one option, and any other $filter is ignored; Graph evaluates the whole
			// expression.
			if (f == null || !f.contains("resourceProvisioningOptions") || g.getJSONArray("resourceProvisioningOptions").length() > 0) {
				list.add(g);
			}
		}
		int from = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : 0;
		JSONObject page = new JSONObject().put("value", new JSONArray(list.subList(from, Math.min(list.size(), from + GROUP_PAGE))));
		if (from + GROUP_PAGE < list.size()) {
			String filter = q.containsKey("$filter") ? "$filter=" + java.net.URLEncoder.encode(q.get("$filter"), StandardCharsets.UTF_8) + "&" : "";
			page.put("@odata.nextLink", getServiceUrl() + "/groups?" + filter + "$skiptoken=" + (from + GROUP_PAGE));
		}
		send(ex, 200, page.toString());
	}

	/**
	 * Revoking here also drops every access token already issued from that refresh token, so the
	 * next request with one gets 401; Microsoft identity platform access tokens stay usable until
	 * they expire, whatever happens to the refresh token.
	 */
	public void revoke(String refreshToken)
	{
		refreshTokens.remove(refreshToken);
		accessTokens.values().removeIf(refreshToken::equals);
	}

	// ------------------------------------------------------------------ HTTP

	private static void send(HttpExchange ex, int code, String json) throws IOException
	{
		StubHttp.send(ex, code, json == null ? null : "application/json", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int code, String errCode, String message) throws IOException
	{
		send(ex, code, new JSONObject().put("error", new JSONObject().put("code", errCode).put("message", message)).toString());
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.endsWith("/oauth2/v2.0/token")) {
				token(ex);
				return;
			}
			if (path.startsWith("/upload/")) {
				chunk(ex, path.substring(8));
				return;
			}
			if (path.startsWith("/download/")) {
				Item it;
				synchronized (this) {
					it = byId.get(path.substring(10));
				}
				if (it == null) {
					error(ex, 404, "itemNotFound", "gone");
					return;
				}
				byte[] data = Files.readAllBytes(new File(dir, it.id).toPath());
				ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				ex.getResponseBody().write(data);
				ex.close();
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any access token this stub issued is accepted for as long as the server runs; the
			// expires_in of 3600 that token sends is never enforced, while real access tokens
			// lapse.
			if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.containsKey(auth.substring(7))) {
				error(ex, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
				return;
			}
			synchronized (this) {
				route(ex, path);
			}
		} catch (RuntimeException e) {
			error(ex, 500, "generalException", String.valueOf(e));
		}
	}

	private void token(HttpExchange ex) throws IOException
	{
		// Only grant_type, username, password and refresh_token are read here; client_id,
		// client_secret and scope are ignored, where the Microsoft identity platform needs a known
		// client_id.
		Map<String, String> f = StubHttp.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
		if ("password".equals(f.get("grant_type"))) {
			String pw = f.get("username") == null ? null : passwords.get(f.get("username").toLowerCase());
			if (pw == null || !pw.equals(f.get("password"))) {
				send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "AADSTS50126: Invalid username or password.").toString());
				return;
			}
			f.put("grant_type", "refresh_token");
			f.put("refresh_token", issueRefreshToken());
		}
		String rt = f.get("refresh_token");
		if (!"refresh_token".equals(f.get("grant_type")) || rt == null || !refreshTokens.containsKey(rt)) {
			send(ex, 400, new JSONObject().put("error", "invalid_grant")
				.put("error_description", "AADSTS70000: The provided grant has expired due to it being revoked.").toString());
			return;
		}
		String at = "eyJ0." + UUID.randomUUID();
		accessTokens.put(at, rt);
		// The refresh token returned is always the one that was presented; the identity platform
		// usually issues a new refresh token with each grant.
		send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", at).put("expires_in", 3600).put("refresh_token", rt).toString());
	}

	private JSONObject json(Item it)
	{
		JSONObject o = new JSONObject().put("id", it.id).put("name", it.name).put("size", it.size)
			.put("lastModifiedDateTime", Instant.ofEpochMilli(it.modified).toString());
		if (it.folder) {
			o.put("folder", new JSONObject().put("childCount", it.children.size()));
		} else {
			// Every file reports application/octet-stream, where Graph gives a MIME type that
			// follows the file.
			o.put("file", new JSONObject().put("mimeType", "application/octet-stream"));
		}
		return o;
	}

	/** Item at the decoded path below the root, or null. */
	private Item find(String path)
	{
		Item it = root;
		for (String seg : path.split("/")) {
			if (seg.length() == 0) {
				continue;
			}
			it = it.children.get(seg);
			if (it == null) {
				return null;
			}
		}
		return it;
	}

	private static String decode(String raw)
	{
		StringBuilder sb = new StringBuilder();
		for (String seg : raw.split("/")) {
			if (seg.length() > 0) {
				sb.append('/').append(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	private Item add(Item parent, String name, boolean folder) throws IOException
	{
		Item it = new Item();
		it.id = "01" + (++seq) + "X" + Long.toHexString(System.nanoTime());
		it.name = name;
		it.folder = folder;
		it.parent = parent;
		parent.children.put(name, it);
		byId.put(it.id, it);
		if (!folder) {
			Files.write(new File(dir, it.id).toPath(), new byte[0]);
		}
		return it;
	}

	private Item file(String path) throws IOException
	{
		int i = path.lastIndexOf('/');
		Item parent = find(path.substring(0, Math.max(0, i)));
		if (parent == null || !parent.folder) {
			return null;
		}
		String name = path.substring(i + 1);
		Item it = parent.children.get(name);
		return it != null ? it : add(parent, name, false);
	}

	private void remove(Item it)
	{
		for (Item c : new ArrayList<Item>(it.children.values())) {
			remove(c);
		}
		it.parent.children.remove(it.name);
		byId.remove(it.id);
		new File(dir, it.id).delete();
	}

	/**
	 * Only items addressed by path under /drives/{id}/root are served. Routes that Graph also
	 * supports, such as /drives/{id}/items/{item-id} or /me/drive/root, fall through to the 400
	 * below.
	 */
	private static final Pattern ITEM = Pattern.compile("^/v1\\.0/drives/([^/]+)/root(?:/(children)|:(/.*?)(?::/(children|content|createUploadSession))?)?$");

	private void route(HttpExchange ex, String raw) throws IOException
	{
		String method = ex.getRequestMethod();
		if (raw.equals("/v1.0/groups") && method.equals("GET")) {
			groups(ex);
			return;
		}
		if (directory(ex, raw, method)) {
			return;
		}
		if (raw.equals("/v1.0/me/drive") || raw.matches("/v1\\.0/users/[^/]+/drive")) {
			send(ex, 200, new JSONObject().put("id", DRIVE_ID).put("driveType", "business").toString());
			return;
		}
		Matcher m = ITEM.matcher(raw);
		if (!m.find() || !DRIVE_ID.equals(m.group(1))) {
			error(ex, 400, "invalidRequest", "Invalid request " + raw);
			return;
		}
		String path = m.group(3) == null ? "" : decode(m.group(3));
		String op = m.group(2) != null ? m.group(2) : m.group(4);
		Item it = find(path);
		if ("createUploadSession".equals(op) && method.equals("POST")) {
			ex.getRequestBody().readAllBytes();
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, new Object[] { path, new ByteArrayOutputStream() });
			send(ex, 200, new JSONObject().put("uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/" + sid)
				.put("expirationDateTime", Instant.now().plusSeconds(3600).toString()).toString());
		} else if ("content".equals(op) && method.equals("PUT")) {
			byte[] data = ex.getRequestBody().readAllBytes();
			Item f = file(path);
			if (f == null) {
				error(ex, 404, "itemNotFound", "The parent folder does not exist");
				return;
			}
			Files.write(new File(dir, f.id).toPath(), data);
			f.size = data.length;
			f.modified = System.currentTimeMillis();
			send(ex, 201, json(f).toString());
		} else if (it == null) {
			error(ex, 404, "itemNotFound", "The resource could not be found.");
		} else if ("content".equals(op) && method.equals("GET")) {
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/download/" + it.id);
			send(ex, 302, null);
		} else if ("children".equals(op) && method.equals("GET")) {
			Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
			int from = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : 0;
			List<Item> all = new ArrayList<Item>(it.children.values());
			JSONArray value = new JSONArray();
			for (int i = from; i < all.size() && i < from + PAGE; i++) {
				value.put(json(all.get(i)));
			}
			JSONObject out = new JSONObject().put("value", value);
			if (from + PAGE < all.size()) {
				out.put("@odata.nextLink", "http://127.0.0.1:" + server.getAddress().getPort() + raw + "?$skiptoken=" + (from + PAGE));
			}
			send(ex, 200, out.toString());
		} else if ("children".equals(op) && method.equals("POST")) {
			JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String name = body.getString("name");
			// Any @microsoft.graph.conflictBehavior in the body is ignored, so a name that is
			// already taken always gives 409.
			if (it.children.containsKey(name)) {
				error(ex, 409, "nameAlreadyExists", "An item with the same name already exists under the parent");
				return;
			}
			send(ex, 201, json(add(it, name, body.has("folder"))).toString());
		} else if (op == null && method.equals("GET")) {
			send(ex, 200, json(it).toString());
		} else if (op == null && method.equals("DELETE")) {
			remove(it);
			send(ex, 204, null);
		} else if (op == null && method.equals("PATCH")) {
			JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Item target = it.parent;
			JSONObject ref = body.optJSONObject("parentReference");
			if (ref != null) {
				String p = ref.getString("path");
				target = find(p.startsWith("/drive/root:") ? decode(p.substring(12)) : "");
			}
			if (target == null) {
				error(ex, 404, "itemNotFound", "Target folder not found");
				return;
			}
			JSONObject fsi = body.optJSONObject("fileSystemInfo");
			if (fsi != null && fsi.has("lastModifiedDateTime")) {
				it.modified = Instant.parse(fsi.getString("lastModifiedDateTime")).toEpochMilli();
			}
			it.parent.children.remove(it.name);
			it.name = body.optString("name", it.name);
			it.parent = target;
			target.children.put(it.name, it);
			send(ex, 200, json(it).toString());
		} else {
			error(ex, 405, "notSupported", method + " " + raw);
		}
	}

	private void chunk(HttpExchange ex, String sid) throws IOException
	{
		Object[] s = sessions.get(sid);
		if (s == null) {
			error(ex, 404, "itemNotFound", "Upload session not found");
			return;
		}
		ByteArrayOutputStream buf = (ByteArrayOutputStream) s[1];
		byte[] data = ex.getRequestBody().readAllBytes();
		Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
		// Any chunk length is accepted as long as the range is contiguous with what is stored;
		// Graph requires every fragment except the last to be a multiple of 320 KiB.
		if (!m.find() || Long.parseLong(m.group(1)) != buf.size() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != data.length) {
			error(ex, 416, "invalidRange", "Expected range starting at " + buf.size());
			return;
		}
		buf.write(data);
		sessionChunks++;
		long total = Long.parseLong(m.group(3));
		if (buf.size() < total) {
			send(ex, 202, new JSONObject().put("nextExpectedRanges", new JSONArray().put(buf.size() + "-")).toString());
			return;
		}
		sessions.remove(sid);
		synchronized (this) {
			Item f = file((String) s[0]);
			Files.write(new File(dir, f.id).toPath(), buf.toByteArray());
			f.size = buf.size();
			f.modified = System.currentTimeMillis();
			send(ex, 201, json(f).toString());
		}
	}
}
