/*
 * Loads numbered error codes and their messages, then renders them as JSON or HTML responses.
 * Construction reads the error list and the language file from the wui folder below the server
 * base directory. Codes whose list value is a key in the language file get the translated text, so
 * getMessage returns the localized text, the raw list text, or null. Both builders fall back to
 * "Error <code>" for unknown codes, append an optional detail, and always answer with HTTP 200.
 * Callers therefore have to read the error from the body.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Loads error codes with their localized messages and builds error responses
 */
public class ErrorResponses {
	/**
	 * Maps the code as a string, for example "-3", to its message text. loadLanguage replaces the
	 * whole map, so a second call discards the first language.
	 */
	private Map<String, String> messages = new HashMap<>();

		public ErrorResponses() {
			this("en");
		}

		public ErrorResponses(String sLang) {
			loadLanguage(sLang);
		}

		/**
		 * Load a key=value message file below the wui folder
		 * @param sFile
		 */
		@SneakyThrows
		private Map<String, String> loadMessages(String sFile) {
			// The Tomcat base directory is used when it is set; otherwise the process working
			// directory is used.
			String sBase = System.getProperty("catalina.base");
			if (sBase == null || sBase.isEmpty()) {
				sBase = new File("").getAbsolutePath();
			}
			sFile = FileUtil.normalizePath(sBase) + '/' + "wui" + '/' + sFile;
			Map<String, String> messagesMap = new HashMap<>();
			final File f = new File(sFile);
			// A missing file is not an error: the empty map makes every getMessage call return
			// null, and callers then show the "Error <code>" fallback.
			if (!f.exists()) {
				return messagesMap;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line;
			try {
				while((line = br.readLine()) != null){
					// Lines without an '=' are skipped. Extra pieces are rejoined, so "k=a=b"
					// gives key "k" and value "a=b".
					String[] arr = StringUtil.split(line.trim(), "=");
					if (arr.length < 2) {
						continue;
					}
					String sValue = StringUtil.unescape(arr.length > 2 ? String.join("=", Arrays.copyOfRange(arr, 1, arr.length)) : arr[1]);
					messagesMap.put(arr[0], sValue);
				}
			} finally {
				br.close();
			}
			return messagesMap;
		}

		/**
		 * Each error.list value is looked up as a key in the language file. For example, a list
		 * entry "-3=someKey" becomes the translated text of "someKey" when that key exists, and
		 * otherwise keeps "someKey" as its message.
		 */
		public void loadLanguage(String sLang) {
			Map m = loadMessages("languages/cbUIRes_" + sLang + ".properties");

			this.messages.clear();
			this.messages = loadMessages("error.list");

			// overwrite with translation if exist
			for (Map.Entry<String, String> entry : this.messages.entrySet()) {
				if (m.containsKey(entry.getValue())) {
					this.messages.put(entry.getKey(), (String) m.get(entry.getValue()));
				}
			}
		}

		/**
		 * Return localized message for the given code
		 * @param code
		 * @return message, or null if the code is unknown
		 */
		public String getMessage(String code) {
			return messages.get(code);
		}

		/**
		 * Example: code -3 with no list entry and msg "disk" gives {"code":-3,"msg":"Error -3:
		 * disk"}. The HTTP status is still 200.
		 */
		public Response jsonError(int code, String msg) {
			String sCode = String.valueOf(code);		
			String sMsg = getMessage(sCode);
			if (sMsg == null) {
				sMsg = "Error " + sCode;
			}
			if (msg != null) {
				sMsg += ": " + msg;
			}
			JSONObject response = new JSONObject();
			response.put("code", code);
			response.put("msg", sMsg);
			return Response.ok(response.toString()).status(HttpServletResponse.SC_OK).type(MediaType.APPLICATION_JSON_TYPE).build();
		}

		public Response htmlError(int code) {
			return buildHtmlError(code, null);
		}

		public Response buildHtmlError(int code, String msg) {
			String sCode = String.valueOf(code);
			String sMsg = getMessage(sCode);
			if (sMsg == null) {
				sMsg = "Error " + sCode;
			}
			if (msg != null) {
				sMsg += ": " + msg;
			}
			// The message is inserted into the HTML exactly as built, and the status is again 200.
			String sHtml = '<' + "html>" + "<body>\n" +
                                "Code: " + code + "<br>\n" +
                                "Error: " + sMsg + '\n' +
                                "</body></html>";
			return Response.ok(sHtml).status(HttpServletResponse.SC_OK).type(MediaType.TEXT_HTML_TYPE).build();
		}
	}
