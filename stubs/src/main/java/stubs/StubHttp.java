package stubs;

// The request parsing and replies the HTTP stand-ins of this package share (no outside service of its own).

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

final class StubHttp
{
	/** The parameters of a query string or form body (a name without "=" maps to ""); "+" is a space only if plusIsSpace. */
	static Map<String, String> query(String raw, boolean plusIsSpace)
	{
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			q.put(decode(i < 0 ? kv : kv.substring(0, i), plusIsSpace), i < 0 ? "" : decode(kv.substring(i + 1), plusIsSpace));
		}
		return q;
	}

	static String decode(String s, boolean plusIsSpace)
	{
		// Unlike URLDecoder.decode used alone, which always turns "+" into a space, this keeps "+"
		// literal unless plusIsSpace.
		return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static String md5Hex(byte[] data)
	{
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the body with its content type (none if null); an empty body or a HEAD request sends no content. */
	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, none ? -1 : body.length);
		if (!none) try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		ex.close();
	}
}
