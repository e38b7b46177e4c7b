package stubs;

// Stand-in for an OpenStack Swift object store with its Keystone v2.0 identity service, for tests
// on 127.0.0.1. It serves what the OpenStack destination calls: POST /v2.0/tokens (password
// credentials of the one configured user; 401 otherwise) returning a token, the user and a "swift"
// service catalog entry pointing back at this server; the Rackspace identity form of the same
// request (RAX-KSKEY:apiKeyCredentials: username and API key) returning the user's default region
// and a "cloudFiles" entry for the region set by setRegion; GET /v2.0/tenants; and under
// /v1/AUTH_<tenant>: container list and create, object list (format=json with prefix, delimiter,
// marker, limit), object PUT (also X-Copy-From, and X-Object-Manifest: a manifest whose GET and HEAD
// give the objects under its "container/prefix" joined in name order), GET, HEAD and DELETE. Every storage request needs
// a token it issued. Objects are stored as files under the given folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StubHttp.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SwiftStub
{
	private final HttpServer server;
	private final File root;
	private final String user;
	private final String password;
	private final String tenantId;
	private final String tenantName;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<File, String> manifests = new ConcurrentHashMap<>();
	private volatile String region = "RegionOne";

	public SwiftStub(int port, File root, String user, String password, String tenantId, String tenantName) throws IOException
	{
		this.root = root;
		this.user = user;
		this.password = password;
		this.tenantId = tenantId;
		this.tenantName = tenantName;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The region of the storage endpoint in the service catalog (and the user's default region). */
	public void setRegion(String region)
	{
		this.region = region;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/v2.0/tokens")) {
				tokens(ex);
			} else if (path.equals("/v2.0/tenants")) {
				if (authorized(ex)) send(ex, 200, "application/json", ("{\"tenants\": [{\"id\": \"" + tenantId + "\", \"name\": \"" + tenantName + "\"}]}").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/v1/AUTH_" + tenantId)) {
				if (authorized(ex)) storage(ex, path.substring(("/v1/AUTH_" + tenantId).length()));
			} else {
				send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean authorized(HttpExchange ex) throws IOException
	{
		String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
		if (token != null && tokens.contains(token)) {
			return true;
		}
		send(ex, 401, "text/html", "<html><h1>Unauthorized</h1><p>This server could not verify that you are authorized to access the document you requested.</p></html>".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	private void tokens(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String u = field(body, "username");
		boolean apiKey = body.contains("\"RAX-KSKEY:apiKeyCredentials\"");
		String p = field(body, apiKey ? "apiKey" : "password");
		String t = field(body, "tenantId");
		// Only the user name, the secret and the optional tenantId are checked; tenantName is
		// ignored, unlike Keystone, which rejects an unknown tenant name.
		if (!user.equals(u) || !password.equals(p) || (t != null && t.length() > 0 && !tenantId.equals(t))) {
			send(ex, 401, "application/json", "{\"error\": {\"message\": \"The request you have made requires authentication.\", \"code\": 401, \"title\": \"Unauthorized\"}}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		// Tokens stay valid until the stub stops and never expire, even though the reply announces
		// a one-hour lifetime; Keystone rejects a token after its expiry.
		tokens.add(token);
		SimpleDateFormat iso = new SimpleDateFormat(apiKey ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String expires = iso.format(new Date(System.currentTimeMillis() + 3600_000L));
		String storageUrl = "http://127.0.0.1:" + getPort() + "/v1/AUTH_" + tenantId;
		String json = "{\"access\": {\"token\": {\"id\": \"" + token + "\", \"expires\": \"" + expires + "\"}, "
			+ "\"user\": {\"id\": \"" + user + "-id\", \"name\": \"" + user + "\"" + (apiKey ? ", \"RAX-AUTH:defaultRegion\": \"" + region + "\"" : "") + "}, "
			+ "\"serviceCatalog\": [{\"name\": \"" + (apiKey ? "cloudFiles" : "swift") + "\", \"type\": \"object-store\", \"endpoints\": [{\"region\": \"" + region + "\", \"publicURL\": \"" + storageUrl + "\"}]}]}}";
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	/** The string value of a JSON field, or null (only for the flat fields of a token request). */
	private static String field(String json, String name)
	{
		int i = json.indexOf("\"" + name + "\"");
		if (i < 0) return null;
		i = json.indexOf(':', i);
		int q = json.indexOf('"', i);
		StringBuilder sb = new StringBuilder();
		for (int k = q + 1; k < json.length(); k++) {
			char c = json.charAt(k);
			if (c == '\\') { sb.append(json.charAt(++k)); continue; }
			if (c == '"') break;
			sb.append(c);
		}
		return sb.toString();
	}

	private void storage(HttpExchange ex, String rest) throws IOException
	{
		String method = ex.getRequestMethod();
		if (rest.startsWith("/")) rest = rest.substring(1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery(), false);
		if (rest.length() == 0) {
			// The account listing ignores prefix, marker, limit and format, unlike Swift, and
			// every container reports 0 bytes rather than the total size of its objects.
			if (method.equals("GET")) {
				StringBuilder sb = new StringBuilder("[");
				File[] dirs = root.listFiles(File::isDirectory);
				if (dirs != null) {
					java.util.Arrays.sort(dirs);
					for (File d : dirs) {
						if (sb.length() > 1) sb.append(", ");
						sb.append("{\"name\": \"").append(json(d.getName())).append("\", \"count\": ").append(objects(d).size()).append(", \"bytes\": 0}");
					}
				}
				send(ex, 200, "application/json", sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 405, "text/plain", new byte[0]);
			}
			return;
		}
		int slash = rest.indexOf('/');
		String container = decode(slash < 0 ? rest : rest.substring(0, slash), false);
		String object = slash < 0 ? null : decode(rest.substring(slash + 1), false);
		File dir = new File(root, container);
		if (object == null || object.length() == 0) {
			if (method.equals("PUT")) {
				boolean created = dir.mkdirs();
				send(ex, created ? 201 : 202, "text/plain", new byte[0]);
			} else if (!dir.isDirectory()) {
				send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET")) {
				list(ex, dir, q);
			} else if (method.equals("DELETE")) {
				send(ex, objects(dir).isEmpty() && dir.delete() ? 204 : 409, "text/plain", new byte[0]);
			} else {
				// HEAD, and any other method, on an existing container gives 204 without the
				// object-count and bytes-used headers that Swift sends.
				send(ex, 204, "text/plain", new byte[0]);
			}
			return;
		}
		if (!dir.isDirectory()) {
			send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = new File(dir, encodeName(object));
		switch (method) {
		case "PUT": {
			String copyFrom = ex.getRequestHeaders().getFirst("X-Copy-From");
			byte[] data;
			if (copyFrom != null) {
				// Swift takes the header URL-encoded: "c/a%20b" names object "a b" of container c.
				String src = decode(copyFrom.startsWith("/") ? copyFrom.substring(1) : copyFrom, false);
				int s = src.indexOf('/');
				File from = new File(new File(root, src.substring(0, s)), encodeName(src.substring(s + 1)));
				ex.getRequestBody().readAllBytes();
				if (!from.isFile()) {
					send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				data = Files.readAllBytes(from.toPath());
			} else {
				// Only the raw bytes are stored: a request ETag is not verified, and Content-Type
				// and metadata headers are dropped, unlike Swift, which rejects a mismatched ETag
				// with 422.
				data = ex.getRequestBody().readAllBytes();
			}
			String manifest = ex.getRequestHeaders().getFirst("X-Object-Manifest");
			if (manifest != null) manifests.put(file, manifest);
			else manifests.remove(file);
			Files.write(file.toPath(), data);
			ex.getResponseHeaders().set("ETag", md5Hex(data));
			send(ex, 201, "text/plain", new byte[0]);
			return;
		}
		case "GET":
		case "HEAD":
			if (!file.isFile()) {
				send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// The whole object is always returned; a Range header is ignored, unlike Swift, which
			// answers a range request with 206.
			byte[] data = manifests.containsKey(file) ? joined(manifests.get(file)) : Files.readAllBytes(file.toPath());
			// For a manifest this is the MD5 of the joined content, whereas Swift gives such an
			// object a quoted hash of its segments' ETags.
			ex.getResponseHeaders().set("ETag", md5Hex(data));
			// Date.toString gives text in the local time zone, not the RFC 1123 HTTP date that
			// Swift sends.
			ex.getResponseHeaders().set("Last-Modified", new Date(file.lastModified()).toString());
			if (method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", Long.toString(data.length));
				ex.sendResponseHeaders(200, -1);
				ex.close();
			} else {
				send(ex, 200, "application/octet-stream", data);
			}
			return;
		case "DELETE":
			manifests.remove(file);
			send(ex, file.isFile() && file.delete() ? 204 : 404, "text/plain", new byte[0]);
			return;
		default:
			send(ex, 405, "text/plain", new byte[0]);
		}
	}

	/** Container listing: names sorted, after the marker, under the prefix, rolled up at the delimiter. */
	private void list(HttpExchange ex, File dir, Map<String, String> q) throws IOException
	{
		String prefix = q.getOrDefault("prefix", "");
		String delimiter = q.get("delimiter");
		String marker = q.get("marker");
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10000;
		TreeMap<String, Object> rows = new TreeMap<>();
		for (Map.Entry<String, File> e : objects(dir).entrySet()) {
			String name = e.getKey();
			if (!name.startsWith(prefix)) continue;
			if (delimiter != null) {
				int d = name.indexOf(delimiter, prefix.length());
				if (d >= 0) {
					rows.put(name.substring(0, d + delimiter.length()), "subdir");
					continue;
				}
			}
			rows.put(name, e.getValue());
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("[");
		int n = 0;
		for (Map.Entry<String, Object> r : rows.entrySet()) {
			if (marker != null && r.getKey().compareTo(marker) <= 0) continue;
			if (n++ >= limit) break;
			if (sb.length() > 1) sb.append(", ");
			if (r.getValue() instanceof File) {
				File f = (File) r.getValue();
				// The content type is always application/octet-stream here, whatever type the
				// object was stored with.
				sb.append("{\"name\": \"").append(json(r.getKey())).append("\", \"bytes\": ").append(f.length())
					.append(", \"hash\": \"").append(md5Hex(Files.readAllBytes(f.toPath()))).append("\", \"content_type\": \"application/octet-stream\", \"last_modified\": \"")
					.append(fmt.format(new Date(f.lastModified()))).append("\"}");
			} else {
				sb.append("{\"subdir\": \"").append(json(r.getKey())).append("\"}");
			}
		}
		send(ex, 200, "application/json; charset=utf-8", sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The objects named by a manifest ("container/prefix", URL-encoded), joined in name order. */
	private byte[] joined(String manifest) throws IOException
	{
		int s = manifest.indexOf('/');
		String prefix = decode(manifest.substring(s + 1), false);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (Map.Entry<String, File> e : objects(new File(root, decode(manifest.substring(0, s), false))).entrySet()) {
			if (e.getKey().startsWith(prefix)) out.write(Files.readAllBytes(e.getValue().toPath()));
		}
		return out.toByteArray();
	}

	private static Map<String, File> objects(File dir)
	{
		Map<String, File> result = new TreeMap<>();
		File[] files = dir.listFiles(File::isFile);
		if (files != null) {
			for (File f : files) result.put(decodeName(f.getName()), f);
		}
		return result;
	}

	/** Object names may hold "/": each object is one file whose name is the URL-encoded object name. */
	private static String encodeName(String name)
	{
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decodeName(String name)
	{
		return decode(name, true);
	}

	private static String json(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
