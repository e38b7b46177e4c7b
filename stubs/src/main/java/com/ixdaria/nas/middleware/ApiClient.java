// Stand-in for the client of the NAS package's local API daemon (login, register, get profile,
// forgot password ...). The JSON request is posted to the URL in the system property
// "nas.api.url" (e.g. http://127.0.0.1:PORT/api); without that setting, or when the daemon cannot
// be reached, the answer is {"code":-1,"message":...} as the daemon reports failures.
package com.ixdaria.nas.middleware;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ApiClient {

	public String send(String request) {
		String url = System.getProperty("nas.api.url");
		if (url == null || url.isEmpty()) {
			return error("NAS API daemon not configured");
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(60000);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream i = in) {
					i.transferTo(buf);
				}
			}
			String body = buf.toString(StandardCharsets.UTF_8);
			return (status < 400 && !body.isEmpty()) ? body : error("NAS API daemon answered HTTP " + status);
		} catch (Exception e) {
			return error("NAS API daemon unavailable: " + e.getMessage());
		}
	}

	private static String error(String message) {
		JSONObject jo = new JSONObject();
		jo.put("code", -1);
		jo.put("message", message);
		return jo.toString();
	}
}
