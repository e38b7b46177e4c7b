/*
 * handle verifies the signature in authorized, splits the raw path into bucket and key, and
 * dispatches to listBuckets, bucket or object. Each object is a file named by encodeName, with a
 * .meta properties file beside it holding its metadata.
 */
package stubs;

// Stand-in for the Google Cloud Storage XML API (path-style buckets), for tests on 127.0.0.1. Every
// request must carry a GOOG1 HMAC signature of the one configured key pair (checked with the
// canonical string of the XML API; 403 SignatureDoesNotMatch / InvalidAccessKeyId otherwise). It
// serves what the GCS destination calls: list buckets (with the owner), create bucket, bucket
// location, object list (prefix, delimiter, marker, max-keys, common prefixes, truncation), object
// PUT (also copy with x-goog-copy-source and the metadata directive), GET, HEAD and DELETE.
// Objects and their x-goog-meta-* metadata are stored as files under the given folder.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StubHttp.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jets3t.service.utils.RestUtils;
import org.jets3t.service.utils.ServiceUtils;

public final class GcsStub
{
	private static final List<String> RESOURCE_PARAMETERS = Arrays.asList("acl", "location", "logging", "torrent",
		"versions", "versioning", "versionId", "uploads", "uploadId", "partNumber", "website", "cors", "lifecycle",
		"defaultObjectAcl", "storageClass", "compose", "billing", "requestPayment", "policy", "notification");

	private final HttpServer server;
	private final File root;
	private final String accessKey;
	private final String secret;

	public GcsStub(int port, File root, String accessKey, String secret) throws IOException
	{
		this.root = root;
		this.accessKey = accessKey;
		this.secret = secret;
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

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			if (!authorized(ex)) return;
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery(), false);
			String method = ex.getRequestMethod();
			String rest = path.startsWith("/") ? path.substring(1) : path;
			int slash = rest.indexOf('/');
			String bucket = decode(slash < 0 ? rest : rest.substring(0, slash), false);
			String key = slash < 0 ? "" : decode(rest.substring(slash + 1), false);
			if (bucket.length() == 0) {
				listBuckets(ex);
			} else if (key.length() == 0) {
				bucket(ex, method, bucket, q);
			} else {
				object(ex, method, bucket, key);
			}
		} catch (RuntimeException e) {
			error(ex, 500, "InternalError", String.valueOf(e));
		}
	}

	private boolean authorized(HttpExchange ex) throws IOException
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("GOOG1 ") || auth.indexOf(':') < 0) {
			error(ex, 403, "AccessDenied", "Anonymous access is not allowed");
			return false;
		}
		String key = auth.substring(6, auth.lastIndexOf(':'));
		String signature = auth.substring(auth.lastIndexOf(':') + 1);
		if (!accessKey.equals(key)) {
			error(ex, 403, "InvalidAccessKeyId", "The access key you provided does not exist");
			return false;
		}
		Map<String, Object> headers = new HashMap<>();
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			headers.put(h.getKey(), String.join(",", h.getValue()));
		}
		String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		String canonical = RestUtils.makeServiceCanonicalString(ex.getRequestMethod(), uri, headers, null, "x-goog-", RESOURCE_PARAMETERS);
		try {
			if (!ServiceUtils.signWithHmacSha1(secret, canonical).equals(signature)) {
				error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided");
				return false;
			}
		} catch (Exception e) {
			error(ex, 403, "SignatureDoesNotMatch", String.valueOf(e));
			return false;
		}
		return true;
	}

	private void listBuckets(HttpExchange ex) throws IOException
	{
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><ListAllMyBucketsResult xmlns=\"http://doc.s3.amazonaws.com/2006-03-01\"><Owner><ID>")
			.append(xml(accessKey)).append("</ID><DisplayName>").append(xml(accessKey)).append("</DisplayName></Owner><Buckets>");
		File[] dirs = root.listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs) {
				sb.append("<Bucket><Name>").append(xml(d.getName())).append("</Name><CreationDate>")
					.append(ServiceUtils.formatIso8601Date(new Date(d.lastModified()))).append("</CreationDate></Bucket>");
			}
		}
		send(ex, 200, "application/xml", sb.append("</Buckets></ListAllMyBucketsResult>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void bucket(HttpExchange ex, String method, String bucket, Map<String, String> q) throws IOException
	{
		File dir = new File(root, bucket);
		if (method.equals("PUT")) {
			ex.getRequestBody().readAllBytes();
			if (dir.isDirectory()) {
				error(ex, 409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
				return;
			}
			dir.mkdirs();
			send(ex, 200, "application/xml", new byte[0]);
			return;
		}
		if (!dir.isDirectory()) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		if (method.equals("DELETE")) {
			// A bucket that still holds objects gets a 409 with an empty body here, where the real
			// service sends a BucketNotEmpty error document.
			send(ex, objects(dir).isEmpty() && dir.delete() ? 204 : 409, "application/xml", new byte[0]);
		} else if (q.containsKey("location")) {
			// The location is always US whatever the create request asked for, since bucket reads
			// and drops the body of the creating PUT.
			send(ex, 200, "application/xml", "<?xml version='1.0' encoding='UTF-8'?><LocationConstraint>US</LocationConstraint>".getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("HEAD")) {
			send(ex, 200, "application/xml", new byte[0]);
		} else {
			list(ex, dir, bucket, q);
		}
	}

	private void list(HttpExchange ex, File dir, String bucket, Map<String, String> q) throws IOException
	{
		String prefix = q.getOrDefault("prefix", "");
		String delimiter = q.get("delimiter");
		String marker = q.getOrDefault("marker", "");
		int max = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000;
		TreeMap<String, File> rows = new TreeMap<>();
		for (Map.Entry<String, File> e : objects(dir).entrySet()) {
			String name = e.getKey();
			if (!name.startsWith(prefix)) continue;
			if (delimiter != null && delimiter.length() > 0) {
				int d = name.indexOf(delimiter, prefix.length());
				if (d >= 0) {
					rows.put(name.substring(0, d + delimiter.length()), null);
					continue;
				}
			}
			rows.put(name, e.getValue());
		}
		StringBuilder contents = new StringBuilder();
		StringBuilder prefixes = new StringBuilder();
		int n = 0;
		String last = null;
		boolean truncated = false;
		for (Map.Entry<String, File> r : rows.entrySet()) {
			if (r.getKey().compareTo(marker) <= 0) continue;
			if (n >= max) {
				truncated = true;
				break;
			}
			n++;
			last = r.getKey();
			if (r.getValue() == null) {
				prefixes.append("<CommonPrefixes><Prefix>").append(xml(r.getKey())).append("</Prefix></CommonPrefixes>");
			} else {
				File f = r.getValue();
				contents.append("<Contents><Key>").append(xml(r.getKey())).append("</Key><LastModified>")
					.append(ServiceUtils.formatIso8601Date(new Date(f.lastModified()))).append("</LastModified><ETag>\"")
					.append(md5(f)).append("\"</ETag><Size>").append(f.length()).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><ListBucketResult xmlns=\"http://doc.s3.amazonaws.com/2006-03-01\"><Name>")
			.append(xml(bucket)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix><Marker>").append(xml(marker))
			.append("</Marker>");
		if (truncated) sb.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
		if (delimiter != null) sb.append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>");
		sb.append("<MaxKeys>").append(max).append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>")
			.append(contents).append(prefixes).append("</ListBucketResult>");
		send(ex, 200, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void object(HttpExchange ex, String method, String bucket, String key) throws IOException
	{
		File dir = new File(root, bucket);
		if (!dir.isDirectory()) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		File file = new File(dir, encodeName(key));
		File meta = new File(dir, encodeName(key) + ".meta");
		Headers in = ex.getRequestHeaders();
		switch (method) {
		case "PUT": {
			String copy = in.getFirst("x-goog-copy-source");
			Properties props = new Properties();
			byte[] data = ex.getRequestBody().readAllBytes();
			if (copy != null) {
				String src = decode(copy.startsWith("/") ? copy.substring(1) : copy, false);
				int s = src.indexOf('/');
				File fromDir = new File(root, src.substring(0, s));
				File from = new File(fromDir, encodeName(src.substring(s + 1)));
				if (!from.isFile()) {
					error(ex, 404, "NoSuchKey", "The specified key does not exist.");
					return;
				}
				data = Files.readAllBytes(from.toPath());
				if (!"REPLACE".equalsIgnoreCase(in.getFirst("x-goog-metadata-directive"))) {
					props = loadMeta(new File(fromDir, encodeName(src.substring(s + 1)) + ".meta"));
				} else {
					props = metaOf(in);
				}
			} else {
				props = metaOf(in);
			}
			Files.write(file.toPath(), data);
			try (OutputStream os = new FileOutputStream(meta)) {
				props.store(os, null);
			}
			ex.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
			if (copy != null) {
				send(ex, 200, "application/xml", ("<?xml version='1.0' encoding='UTF-8'?><CopyObjectResult><LastModified>"
					+ ServiceUtils.formatIso8601Date(new Date(file.lastModified())) + "</LastModified><ETag>\"" + md5(file) + "\"</ETag></CopyObjectResult>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/xml", new byte[0]);
			}
			return;
		}
		case "GET":
		case "HEAD": {
			if (!file.isFile()) {
				if (method.equals("HEAD")) {
					send(ex, 404, "application/xml", new byte[0]);
				} else {
					error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				}
				return;
			}
			// Content-Type is always application/octet-stream because the upload's Content-Type is
			// never stored. The real service returns the type given at upload.
			Headers out = ex.getResponseHeaders();
			out.set("ETag", "\"" + md5(file) + "\"");
			out.set("Last-Modified", ServiceUtils.formatRfc822Date(new Date(file.lastModified())));
			for (Map.Entry<Object, Object> e : loadMeta(meta).entrySet()) {
				out.set("x-goog-meta-" + e.getKey(), String.valueOf(e.getValue()));
			}
			if (method.equals("HEAD")) {
				out.set("Content-Type", "application/octet-stream");
				out.set("Content-Length", Long.toString(file.length()));
				ex.sendResponseHeaders(200, -1);
				ex.close();
			} else {
				// A Range header is ignored and the whole object is sent with 200, where the real
				// service answers a range with 206 Partial Content.
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
			return;
		}
		case "DELETE":
			if (!file.isFile()) {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			file.delete();
			meta.delete();
			send(ex, 204, "application/xml", new byte[0]);
			return;
		default:
			error(ex, 405, "MethodNotAllowed", method);
		}
	}

	private static Properties metaOf(Headers in)
	{
		Properties props = new Properties();
		for (Map.Entry<String, List<String>> h : in.entrySet()) {
			String name = h.getKey().toLowerCase();
			if (name.startsWith("x-goog-meta-")) props.setProperty(name.substring(12), h.getValue().get(0));
		}
		return props;
	}

	private static Properties loadMeta(File meta) throws IOException
	{
		Properties props = new Properties();
		if (meta.isFile()) {
			try (InputStream is = new FileInputStream(meta)) {
				props.load(is);
			}
		}
		return props;
	}

	private static Map<String, File> objects(File dir)
	{
		Map<String, File> result = new TreeMap<>();
		File[] files = dir.listFiles(f -> f.isFile() && !f.getName().endsWith(".meta"));
		if (files != null) {
			for (File f : files) result.put(decode(f.getName(), false), f);
		}
		return result;
	}

	/** Keys may hold "/": each object is one file whose name is the URL-encoded key. */
	private static String encodeName(String key)
	{
		return URLEncoder.encode(key, StandardCharsets.UTF_8);
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(File f) throws IOException
	{
		return md5Hex(Files.readAllBytes(f.toPath()));
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException
	{
		send(ex, status, "application/xml", ("<?xml version='1.0' encoding='UTF-8'?><Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
	}
}
