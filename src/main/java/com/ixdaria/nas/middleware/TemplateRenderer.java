/*
 * Collects localized key/value messages from classpath property files and substitutes them into
 * text as %KEY% placeholders. Bundles load in a fixed order, later keys override earlier ones, and
 * TIMESTAMP is added last. Bundles missing for a language are silently skipped.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class TemplateRenderer {
	private final Map<String,String> messages = new HashMap<>();

	public TemplateRenderer() {
		this("en");
	}

	public TemplateRenderer(String lang) {
		loadBundles(lang);
	}

	@SneakyThrows
	private void loadResource(String sPath) {
		InputStream is = this.getClass().getResourceAsStream(sPath);
		if (is == null) {
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String s;
		try {
			while((s = br.readLine()) != null){
				// Lines without '=' are skipped. Further '=' signs stay in the value, so "a=b=c"
				// maps "a" to "b=c".
				String[] arr = StringUtil.split(s.trim(), "=");
				if (arr.length < 2) {
					continue;
				}
				String value = StringUtil.unescape(arr.length > 2 ? String.join("=", Arrays.copyOfRange(arr, 1, arr.length)) : arr[1]);
				String key = arr[0];
				messages.put(key, value);
			}
		} finally {
			br.close();
		}
	}

	/**
	 * The load order sets precedence: the cbUIRes bundle overrides cbCoreRes, which overrides
	 * obxRes, for keys that repeat.
	 */
	private void loadBundles(String lang) {
		loadResource("/obxRes_" + lang + ".properties");
		loadResource("/cbCoreRes_" + lang + ".properties");
		loadResource("/cbUIRes_" + lang + ".properties");

		// current time in seconds, available as %TIMESTAMP%
		long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		// Set after the bundles load, so it wins over any bundle key with the same name.
		messages.put("TIMESTAMP", String.valueOf(timestamp));
	}

	public Map<String, String> getMessages() {
		return this.messages;
	}

	/**
	 * HashMap iteration order is unspecified. A value that itself contains %OTHER% may or may not
	 * be expanded, depending on whether OTHER is visited later.
	 */
	String replacePlaceholders(String s) {
		for (String key : this.messages.keySet()) {
			String value = this.messages.get(key);
			s = s.replace("%" + key + "%", value);
		}

		return s;
	}
}
