package stubs;

// Stand-in for the personal OneDrive Live API (v5.0) and its sign-in token endpoint, for tests on
// 127.0.0.1. It serves the calls the OneDrive client makes: /me, the drive root /me/skydrive, folder
// listings {id}/files with limit/offset, folder create (POST {id} with a JSON name), upload (POST
// {id}/files, a multipart "file" part, replacing an item of the same name), download {id}/content,
// rename (PUT {id}), MOVE {id} to a destination folder and DELETE {id}; the token endpoint
// (oauth20_token.srf) trades refresh tokens it issued for access tokens. File contents are stored
// on disk.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveDriveStub
{
	static final class Item
	{
		String id, name;
		Item parent;
		boolean folder;
		long size, created = System.currentTimeMillis(), updated = created;
		final Map<String, Item> children = new LinkedHashMap<String, Item>();
	}

	private final File dir;
	private final Item root = new Item();
	private final Map<String, Item> byId = new HashMap<String, Item>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private HttpServer server;
	private int seq;
	/** The lifetime in seconds of the access tokens granted, and the number granted so far. */
	public volatile int expiresIn = 3600;
	public volatile int grants;

	public LiveDriveStub(File storageDir)
	{
		dir = storageDir;
		dir.mkdirs();
		root.id = "folder.root";
		root.name = "SkyDrive";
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

	/** The Live API root (the client's com.ixdaria.afc.cloud.onedrive.serviceUrl). */
	public String getServiceUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v5.0/";
	}

	/** The sign-in host (com.ixdaria.afc.cloud.onedrive.loginHost, with the protocol "http://"). */
	public String getLoginHost()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String issueRefreshToken()
	{
		String t = "MCR-" + UUID.randomUUID();
		refreshTokens.put(t, t);
		return t;
	}

	/** The number of files stored. */
	public synchronized int countFiles()
	{
		int n = 0;
		for (Item it : byId.values()) if (!it.folder) n++;
		return n;
	}

	private static String time(long t)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static JSONObject json(Item it)
	{
		return new JSONObject().put("id", it.id).put("name", it.name).put("type", it.folder ? "folder" : "file").put("size", it.size)
			.put("parent_id", it.parent == null ? JSONObject.NULL : it.parent.id).put("created_time", time(it.created)).put("updated_time", time(it.updated));
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException
	{
		StubHttp.send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int code, String errCode, String message) throws IOException
	{
		send(ex, code, new JSONObject().put("error", new JSONObject().put("code", errCode).put("message", message)).toString());
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/oauth20_token.srf")) {
				token(ex);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Issued access tokens never expire here: expiresIn is only reported in the grant and
			// is never checked.
			if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.containsKey(auth.substring(7))) {
				error(ex, 401, "request_token_invalid", "The access token isn't valid.");
				return;
			}
			if (!path.startsWith("/v5.0/")) {
				error(ex, 404, "request_url_invalid", path);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				route(ex, path.substring(6), body);
			}
		} catch (RuntimeException e) {
			error(ex, 500, "server_internal_error", String.valueOf(e));
		}
	}

	private void token(HttpExchange ex) throws IOException
	{
		// client_id, client_secret and redirect_uri in the form are ignored; only grant_type and a
		// refresh token this stub issued are checked.
		Map<String, String> f = StubHttp.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
		String refresh = f.get("refresh_token");
		if (!"refresh_token".equals(f.get("grant_type")) || refresh == null || !refreshTokens.containsKey(refresh)) {
			send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "The provided value for the 'refresh_token' is not valid.").toString());
			return;
		}
		String access = "EwA-" + UUID.randomUUID();
		accessTokens.put(access, refresh);
		grants++;
		send(ex, 200, new JSONObject().put("token_type", "bearer").put("expires_in", expiresIn).put("access_token", access).put("refresh_token", refresh).toString());
	}

	private void route(HttpExchange ex, String path, byte[] body) throws IOException
	{
		String method = ex.getRequestMethod();
		if (path.equals("me")) {
			// The same fixed profile is returned whichever token made the call.
			send(ex, 200, new JSONObject().put("id", "4b1d0001").put("name", "Demo User").put("first_name", "Demo").put("last_name", "User")
				.put("emails", new JSONObject().put("account", "demo@example.com")).toString());
			return;
		}
		boolean files = path.endsWith("/files"), content = path.endsWith("/content");
		String id = files ? path.substring(0, path.length() - 6) : content ? path.substring(0, path.length() - 8) : path;
		Item it = id.equals("me/skydrive") ? root : byId.get(StubHttp.decode(id, false));
		if (it == null) {
			error(ex, 404, "resource_not_found", "Item " + id + " doesn't exist.");
			return;
		}
		if (files && method.equals("GET")) {
			// Only offset and limit are applied; other Live API listing parameters such as filter
			// or sort_by are ignored.
			Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
			List<Item> all = new ArrayList<Item>(it.children.values());
			int from = Math.min(all.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
			int to = q.containsKey("limit") ? Math.min(all.size(), from + Integer.parseInt(q.get("limit"))) : all.size();
			JSONArray data = new JSONArray();
			for (Item c : all.subList(from, to)) data.put(json(c));
			send(ex, 200, new JSONObject().put("data", data).toString());
		} else if (files && method.equals("POST")) {
			upload(ex, it, body);
		} else if (content && method.equals("GET")) {
			// The bytes are sent directly with 200, where the Live API answers a content request
			// with a 302 redirect to the download location.
			StubHttp.send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(dir, it.id).toPath()));
		} else if (method.equals("GET")) {
			send(ex, 200, json(it).toString());
		} else if (method.equals("POST")) {
			String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
			if (it.children.containsKey(name)) {
				error(ex, 400, "resource_already_exists", "The resource '" + name + "' already exists.");
				return;
			}
			send(ex, 201, json(add(it, name, true)).toString());
		} else if (method.equals("PUT")) {
			String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
			it.parent.children.remove(it.name);
			it.name = name;
			it.parent.children.put(name, it);
			send(ex, 200, json(it).toString());
		} else if (method.equals("MOVE")) {
			Item to = byId.get(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("destination"));
			if (to == null || !to.folder || to.children.containsKey(it.name)) {
				error(ex, 400, "request_parameter_invalid", "The destination can't take the item.");
				return;
			}
			it.parent.children.remove(it.name);
			it.parent = to;
			to.children.put(it.name, it);
			send(ex, 201, json(it).toString());
		} else if (method.equals("DELETE") && it != root) {
			remove(it);
			it.parent.children.remove(it.name);
			StubHttp.send(ex, 204, null, new byte[0]);
		} else {
			error(ex, 405, "request_method_invalid", method);
		}
	}

	private Item add(Item parent, String name, boolean folder)
	{
		Item c = new Item();
		c.id = (folder ? "folder." : "file.") + (++seq);
		c.name = name;
		c.folder = folder;
		c.parent = parent;
		parent.children.put(name, c);
		byId.put(c.id, c);
		return c;
	}

	private void remove(Item it)
	{
		for (Item c : it.children.values()) remove(c);
		byId.remove(it.id);
		new File(dir, it.id).delete();
	}

	/** The "file" part of a multipart/form-data body, stored under its file name (an item of that name is replaced). */
	private void upload(HttpExchange ex, Item folder, byte[] body) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			error(ex, 400, "request_body_invalid", "multipart/form-data expected");
			return;
		}
		byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delim, 0);
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int end = indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
		if (start < 0 || headersEnd < 0 || end < 0) {
			error(ex, 400, "request_body_invalid", "no file part");
			return;
		}
		String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
		int fn = headers.indexOf("filename=\"");
		String name = fn < 0 ? StubHttp.query(ex.getRequestURI().getRawQuery(), true).get("file") : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
		// An overwrite parameter in the query is ignored, so an item with the same name is always
		// replaced.
		Item old = folder.children.get(name);
		if (old != null) {
			remove(old);
			folder.children.remove(name);
		}
		Item file = add(folder, name, false);
		byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
		Files.write(new File(dir, file.id).toPath(), data);
		file.size = data.length;
		send(ex, 201, new JSONObject().put("id", file.id).put("name", file.name).put("source", getServiceUrl() + file.id + "/content").toString());
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		if (from < 0) return -1;
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
