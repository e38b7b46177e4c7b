/*
 * Splits a link string on '&' and URL-decodes each name and value as UTF-8 into a map that keeps
 * insertion order.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.StringSplitter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the link attribute (FPMIT) of a listed entry: URL-encoded "name=value" pairs joined by
 * '&' (e.g. "vmName=web01&vmId=42"), into a map of the names to their values.
 */
public final class LinkParser
{
	private LinkParser()
	{
	}

	public static Map parse(String link) throws UnsupportedEncodingException
	{
		Map m = new LinkedHashMap();
		String[] pairs = StringSplitter.split(link == null ? "" : link, "&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			// Pairs without '=' or with an empty name are skipped, and a repeated name keeps its
			// first position but takes the last value, so "a=1&b&a=2" gives {a=2}.
			if (eq > 0)
			{
				m.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF8"));
			}
		}
		return m;
	}
}
