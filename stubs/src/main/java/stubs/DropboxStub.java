/*
 * handle checks the bearer token and merges a POST form body into the query, then runs route under
 * the stub's lock. Route maps each API path to a file below root, so calls reach the disk one at a
 * time.
 */
package stubs;

// Stand-in for the Dropbox API v1 (its API and content hosts on one server) for tests on 127.0.0.1:
// the calls the Dropbox SDK 1.7 makes for a destination: account/info, metadata (with the folder's
// contents), files (download, metadata in the x-dropbox-metadata header), files_put (upload of a
// stream), fileops create_folder/delete/move. Files and folders are stored as they are below a
// folder on disk; access tokens are the ones issued by issueAccessToken.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxStub
{
	private final File root;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** The account's storage in bytes: an upload past it is answered 507 (insufficient storage). */
	public volatile long quota = 1L << 40;
	private HttpServer server;

	public DropboxStub(File dir)
	{
		root = dir;
		root.mkdirs();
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

	/** Where the client sends its requests (com.ixdaria.afc.cloud.dropbox.serviceUrl). */
	public String getServiceUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String issueAccessToken()
	{
		String t = "sl." + UUID.randomUUID();
		tokens.add(t);
		return t;
	}

	/** The number of files stored. */
	public int countFiles() throws IOException
	{
		try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
			return (int) s.filter(Files::isRegularFile).count();
		}
	}

	private static String time(long t)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private File file(String path)
	{
		return new File(root, path);
	}

	private JSONObject metadata(String path, File f, boolean list)
	{
		JSONObject m = new JSONObject().put("path", path.isEmpty() ? "/" : path).put("is_dir", f.isDirectory()).put("thumb_exists", false).put("root", "dropbox")
			.put("bytes", f.isDirectory() ? 0 : f.length()).put("size", (f.isDirectory() ? 0 : f.length()) + " bytes").put("icon", f.isDirectory() ? "folder" : "page_white");
		if (!f.isDirectory()) {
			m.put("rev", Long.toHexString(f.lastModified())).put("modified", time(f.lastModified())).put("client_mtime", time(f.lastModified()));
		} else if (list) {
			JSONArray contents = new JSONArray();
			String[] names = f.list();
			java.util.Arrays.sort(names);
			for (String n : names) contents.put(metadata(path + "/" + n, new File(f, n), false));
			m.put("hash", Integer.toHexString(contents.toString().hashCode())).put("contents", contents);
		}
		return m;
	}

	private static void send(HttpExchange ex, int code, JSONObject json) throws IOException
	{
		StubHttp.send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException
	{
		send(ex, code, new JSONObject().put("error", message));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Issued tokens stay valid until the stub stops, unlike real Dropbox access tokens,
			// which can be revoked.
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				error(ex, 401, "The given OAuth 2 access token doesn't exist or has expired.");
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
			if (ex.getRequestMethod().equals("POST")) {
				q.putAll(StubHttp.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
			}
			synchronized (this) {
				route(ex, path, q);
			}
		} catch (RuntimeException e) {
			error(ex, 500, String.valueOf(e));
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException
	{
		if (path.equals("/1/account/info")) {
			// The account fields are fixed values. The real account/info call reports the
			// signed-in account.
			send(ex, 200, new JSONObject().put("uid", 12345).put("display_name", "Demo User").put("country", "US").put("referral_link", "https://db.example/r/1")
				.put("quota_info", new JSONObject().put("quota", quota).put("normal", usedBytes()).put("shared", 0)));
		} else if (path.startsWith("/1/metadata/auto")) {
			String p = path.substring(16);
			File f = file(p);
			if (!f.exists()) {
				error(ex, 404, "Path '" + p + "' not found");
			} else {
				// The hash and file_limit parameters of the real metadata call are ignored here,
				// so a folder is never answered 304 or 406.
				send(ex, 200, metadata(p, f, "true".equals(q.get("list"))));
			}
		} else if (path.startsWith("/1/files/auto")) {
			String p = path.substring(13);
			File f = file(p);
			if (!f.isFile()) {
				error(ex, 404, "File not found");
				return;
			}
			ex.getResponseHeaders().set("x-dropbox-metadata", metadata(p, f, false).toString());
			StubHttp.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else if (path.startsWith("/1/files_put/auto")) {
			String p = path.substring(17);
			File f = file(p);
			if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
				error(ex, 400, "Cannot write " + p);
				return;
			}
			byte[] data = ex.getRequestBody().readAllBytes();
			if (usedBytes() - (f.isFile() ? f.length() : 0L) + data.length > quota) {
				error(ex, 507, "Insufficient storage");
				return;
			}
			// The overwrite and parent_rev parameters are ignored and an existing file is always
			// replaced. Real Dropbox renames the upload instead when overwrite is false or
			// parent_rev is stale.
			Files.write(f.toPath(), data);
			send(ex, 200, metadata(p, f, false));
		} else if (path.equals("/1/fileops/create_folder")) {
			File f = file(q.get("path"));
			if (f.exists()) {
				error(ex, 403, "There is already a folder at the given destination");
			} else if (!f.mkdirs()) {
				error(ex, 400, "Cannot create " + q.get("path"));
			} else {
				send(ex, 200, metadata(q.get("path"), f, false));
			}
		} else if (path.equals("/1/fileops/delete")) {
			File f = file(q.get("path"));
			if (!f.exists()) {
				error(ex, 404, "Path '" + q.get("path") + "' not found");
				return;
			}
			JSONObject m = metadata(q.get("path"), f, false);
			delete(f);
			send(ex, 200, m);
		} else if (path.equals("/1/fileops/move")) {
			File from = file(q.get("from_path")), to = file(q.get("to_path"));
			if (!from.exists() || to.exists()) {
				error(ex, from.exists() ? 403 : 404, "Cannot move " + q.get("from_path") + " to " + q.get("to_path"));
				return;
			}
			to.getParentFile().mkdirs();
			Files.move(from.toPath(), to.toPath());
			send(ex, 200, metadata(q.get("to_path"), to, false));
		} else {
			error(ex, 404, "Unknown call " + path);
		}
	}

	private long usedBytes()
	{
		try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			return 0L;
		}
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}
}
