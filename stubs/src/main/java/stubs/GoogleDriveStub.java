/*
 * handle answers /token first. A request with a known upload_id then passes without a bearer
 * token; any other needs a valid token and runs route under the stub's lock. nodes keeps every
 * file and folder in memory in insertion order, and each file's contents sit under dir in a file
 * named by its id.
 */
package stubs;

// Stand-in for the Google Drive v2 REST API and Google's OAuth2 token endpoint, for tests on
// 127.0.0.1. It serves what the Drive manager calls: files list (q on title/parents/trashed, paged),
// get (metadata and alt=media), insert (metadata only, multipart direct upload and resumable
// upload sessions), patch, copy, delete, about; the token endpoint trades refresh tokens it issued
// for access tokens, and refuses revoked ones. File contents are stored on disk.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDriveStub
{
	static final String FOLDER = "application/vnd.google-apps.folder";
	private int page = 100;

	static final class Node
	{
		String id, title, mimeType, parent;
		long modified = System.currentTimeMillis();
		long size;
	}

	private final File dir;
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
	private HttpServer server;
	private int seq;
	private long quota = -1;

	public GoogleDriveStub(File storageDir)
	{
		this.dir = storageDir;
		dir.mkdirs();
		Node root = new Node();
		root.id = "root";
		root.title = "My Drive";
		root.mimeType = FOLDER;
		nodes.put(root.id, root);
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

	/** Root URL of the API (the Drive client's root URL). */
	public String getRootUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String getTokenUrl()
	{
		return getRootUrl() + "token";
	}

	/** A refresh token as the consent step would grant it. */
	public String issueRefreshToken()
	{
		String t = "1//" + UUID.randomUUID();
		refreshTokens.put(t, t);
		return t;
	}

	/** Revokes the refresh token and every access token issued for it. */
	public void revoke(String refreshToken)
	{
		refreshTokens.remove(refreshToken);
		accessTokens.values().removeIf(refreshToken::equals);
	}

	/** Items per page of a files list when the request names no maxResults (Drive's default 100). */
	public synchronized void setPageSize(int items)
	{
		page = items;
	}

	/** Storage limit of the account in bytes; -1 for none. */
	public synchronized void setQuota(long bytes)
	{
		quota = bytes;
	}

	private synchronized boolean overQuota(long more)
	{
		long used = 0;
		for (Node x : nodes.values()) {
			used += x.size;
		}
		return quota >= 0 && used + more > quota;
	}

	public synchronized int countFiles()
	{
		int n = 0;
		for (Node x : nodes.values()) {
			n += FOLDER.equals(x.mimeType) ? 0 : 1;
		}
		return n;
	}

	// ------------------------------------------------------------------ HTTP

	private static byte[] body(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException
	{
		StubHttp.send(ex, code, json == null ? null : "application/json; charset=UTF-8", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int code, String reason, String message) throws IOException
	{
		JSONObject err = new JSONObject().put("code", code).put("message", message)
			.put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
		send(ex, code, new JSONObject().put("error", err).toString());
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
			String method = ex.getRequestMethod();
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (override != null) {
				method = override;
			}
			if (path.equals("/token")) {
				token(ex);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (q.containsKey("upload_id") && sessions.containsKey(q.get("upload_id"))) {
				// the session URL is the authorisation of a resumable upload
				resumableChunk(ex, q.get("upload_id"));
				return;
			}
			if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.containsKey(auth.substring(7))) {
				error(ex, 401, "authError", "Invalid Credentials");
				return;
			}
			synchronized (this) {
				route(ex, method, path, q);
			}
		} catch (RuntimeException e) {
			error(ex, 500, "backendError", String.valueOf(e));
		}
	}

	private void token(HttpExchange ex) throws IOException
	{
		Map<String, String> f = StubHttp.query(new String(body(ex), StandardCharsets.UTF_8), true);
		String rt = f.get("refresh_token");
		if (!"refresh_token".equals(f.get("grant_type")) || rt == null || !refreshTokens.containsKey(rt)) {
			send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Token has been expired or revoked.").toString());
			return;
		}
		String at = "ya29." + UUID.randomUUID();
		accessTokens.put(at, rt);
		// expires_in says 3600 seconds, but the access token stays valid until revoke removes it.
		send(ex, 200, new JSONObject().put("access_token", at).put("token_type", "Bearer").put("expires_in", 3600).toString());
	}

	private String base()
	{
		return getRootUrl();
	}

	private JSONObject json(Node n)
	{
		JSONObject o = new JSONObject().put("kind", "drive#file").put("id", n.id).put("title", n.title).put("mimeType", n.mimeType)
			.put("modifiedDate", Instant.ofEpochMilli(n.modified).toString()).put("labels", new JSONObject().put("trashed", false));
		if (n.parent != null) {
			o.put("parents", new JSONArray().put(new JSONObject().put("id", n.parent)));
		}
		if (!FOLDER.equals(n.mimeType)) {
			o.put("fileSize", Long.toString(n.size));
			o.put("downloadUrl", base() + "drive/v2/files/" + n.id + "?alt=media");
		}
		return o;
	}

	private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
	private static final Pattern PARENT = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");

	private static String unquote(String s)
	{
		return s.replaceAll("\\\\(.)", "$1");
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException
	{
		if (path.equals("/drive/v2/about") && method.equals("GET")) {
			// The about answer carries no quota or user fields, so a limit from setQuota is not
			// reported, unlike the real about resource.
			send(ex, 200, new JSONObject().put("kind", "drive#about").put("name", "Test User").put("permissionId", "0123456789").toString());
		} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
			list(ex, q);
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			Node n = create(new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
			send(ex, 200, json(n).toString());
		} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
			upload(ex, q);
		} else if (path.startsWith("/drive/v2/files/")) {
			String rest = path.substring("/drive/v2/files/".length());
			String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
			Node n = nodes.get(id);
			if (n == null) {
				error(ex, 404, "notFound", "File not found: " + id);
			} else if (rest.endsWith("/copy") && method.equals("POST")) {
				JSONObject meta = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
				meta.put("mimeType", n.mimeType);
				Node c = create(meta);
				Files.copy(new File(dir, n.id).toPath(), new File(dir, c.id).toPath());
				c.size = n.size;
				send(ex, 200, json(c).toString());
			} else if (method.equals("GET") && "media".equals(q.get("alt"))) {
				byte[] data = Files.readAllBytes(new File(dir, n.id).toPath());
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				ex.getResponseBody().write(data);
				ex.close();
			} else if (method.equals("GET")) {
				send(ex, 200, json(n).toString());
			} else if (method.equals("DELETE")) {
				delete(n);
				send(ex, 204, null);
			} else if (method.equals("PATCH") || method.equals("PUT")) {
				JSONObject meta = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
				if (meta.has("title")) {
					n.title = meta.getString("title");
				}
				if ("true".equals(q.get("setModifiedDate")) && meta.has("modifiedDate")) {
					n.modified = Instant.parse(meta.getString("modifiedDate")).toEpochMilli();
				}
				if (q.containsKey("addParents")) {
					// addParents replaces the single parent and removeParents is ignored, whereas
					// a real Drive file can have several parents.
					n.parent = q.get("addParents");
				}
				send(ex, 200, json(n).toString());
			} else {
				error(ex, 405, "methodNotAllowed", method);
			}
		} else {
			error(ex, 404, "notFound", path);
		}
	}

	private void list(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String query = q.getOrDefault("q", "");
		Matcher t = TITLE.matcher(query);
		Matcher p = PARENT.matcher(query);
		String title = t.find() ? unquote(t.group(1)) : null;
		String parent = p.find() ? unquote(p.group(1)) : null;
		List<Node> hits = new ArrayList<Node>();
		for (Node n : nodes.values()) {
			// Only the title and parents terms of q are read, and every other term is ignored.
			// Root itself is never listed, because it has no parent.
			if (n.parent != null && (parent == null || parent.equals(n.parent)) && (title == null || title.equals(n.title))) {
				hits.add(n);
			}
		}
		// pageToken is a plain offset rather than an opaque token. With 250 hits and page 100 the
		// tokens are 100 and then 200, and the third page has no nextPageToken because 200 + 100
		// is not below 250.
		int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : page;
		JSONArray items = new JSONArray();
		for (int i = from; i < hits.size() && i < from + max; i++) {
			items.put(json(hits.get(i)));
		}
		JSONObject out = new JSONObject().put("kind", "drive#fileList").put("items", items);
		if (from + max < hits.size()) {
			out.put("nextPageToken", Integer.toString(from + max));
		}
		send(ex, 200, out.toString());
	}

	private Node create(JSONObject meta) throws IOException
	{
		Node n = new Node();
		n.id = "F" + (++seq) + "x" + Long.toHexString(System.nanoTime());
		n.title = meta.optString("title", "Untitled");
		n.mimeType = meta.optString("mimeType", "application/octet-stream");
		JSONArray parents = meta.optJSONArray("parents");
		n.parent = parents != null && parents.length() > 0 ? parents.getJSONObject(0).getString("id") : "root";
		if (!nodes.containsKey(n.parent)) {
			throw new IllegalArgumentException("parent not found: " + n.parent);
		}
		if (!FOLDER.equals(n.mimeType)) {
			Files.write(new File(dir, n.id).toPath(), new byte[0]);
		}
		nodes.put(n.id, n);
		return n;
	}

	private void store(Node n, byte[] data) throws IOException
	{
		Files.write(new File(dir, n.id).toPath(), data);
		n.size = data.length;
		n.modified = System.currentTimeMillis();
	}

	private void delete(Node n)
	{
		for (Node c : new ArrayList<Node>(nodes.values())) {
			if (n.id.equals(c.parent)) {
				delete(c);
			}
		}
		nodes.remove(n.id);
		new File(dir, n.id).delete();
	}

	private static int indexOf(byte[] hay, byte[] needle, int from)
	{
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void upload(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String type = q.get("uploadType");
		byte[] data = body(ex);
		if ("resumable".equals(type)) {
			JSONObject meta = data.length == 0 ? new JSONObject() : new JSONObject(new String(data, StandardCharsets.UTF_8));
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, new Object[] { meta, new ByteArrayOutputStream() });
			ex.getResponseHeaders().set("Location", base() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + sid);
			send(ex, 200, null);
		} else if ("multipart".equals(type) && overQuota(data.length)) {
			error(ex, 403, "storageQuotaExceeded", "The user has exceeded their Drive storage quota");
		} else if ("multipart".equals(type)) {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			List<byte[]> parts = new ArrayList<byte[]>();
			int pos = indexOf(data, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
					break;
				}
				int next = indexOf(data, delim, start);
				int head = indexOf(data, sep, start);
				int bodyStart = head + 4;
				int bodyEnd = next - 2; // CRLF before the delimiter
				byte[] part = new byte[Math.max(0, bodyEnd - bodyStart)];
				System.arraycopy(data, bodyStart, part, 0, part.length);
				parts.add(part);
				pos = next;
			}
			Node n = create(new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8)));
			store(n, parts.size() > 1 ? parts.get(1) : new byte[0]);
			send(ex, 200, json(n).toString());
		} else {
			Node n = create(new JSONObject());
			store(n, data);
			send(ex, 200, json(n).toString());
		}
	}

	private void resumableChunk(HttpExchange ex, String sid) throws IOException
	{
		Object[] s = sessions.get(sid);
		ByteArrayOutputStream buf = (ByteArrayOutputStream) s[1];
		byte[] data = body(ex);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		// "bytes a-b/total", "bytes a-b/*" or "bytes */total"
		Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)").matcher(range == null ? "" : range);
		long total = -1;
		synchronized (buf) {
			if (m.find()) {
				if (Long.parseLong(m.group(1)) != buf.size()) {
					send(ex, 400, new JSONObject().put("error", "bad range " + range + " at " + buf.size()).toString());
					return;
				}
				buf.write(data);
				total = "*".equals(m.group(3)) ? -1 : Long.parseLong(m.group(3));
			} else if (range != null && range.startsWith("bytes */")) {
				total = Long.parseLong(range.substring(8));
			}
			if (total < 0 || buf.size() < total) {
				if (buf.size() > 0) {
					ex.getResponseHeaders().set("Range", "bytes=0-" + (buf.size() - 1));
				}
				send(ex, 308, null);
				return;
			}
		}
		sessions.remove(sid);
		if (overQuota(buf.size())) {
			error(ex, 403, "storageQuotaExceeded", "The user has exceeded their Drive storage quota");
			return;
		}
		synchronized (this) {
			Node n = create((JSONObject) s[0]);
			store(n, buf.toByteArray());
			send(ex, 200, json(n).toString());
		}
	}
}
