/*
 * Prepares the header map of a backup-server request in place before it is sent. It drops every
 * entry whose value is null, and URL-encodes the value of each header named with ENCODED_PREFIX
 * through UrlEncoder.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.codec.UrlEncoder;

import java.util.Iterator;
import java.util.Map;

/**
 * Prepares the headers of a backup server request: a header without a value is left out, and the
 * value of each "X-RSW-custom-encode-" header is URL-encoded (UTF-8), so that names and passwords
 * outside ASCII travel in a header; the server decodes them.
 */
final class HeaderUtils
{
	static final String ENCODED_PREFIX = "X-RSW-custom-encode-";

	private HeaderUtils()
	{
	}

	static void prepareHeaders(Map<String, Object> headers)
	{
		if (headers == null)
		{
			return;
		}
		// An explicit iterator is used so that i.remove() can drop entries during the loop.
		// Removing through the map itself would throw ConcurrentModificationException.
		for (Iterator<Map.Entry<String, Object>> i = headers.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String, Object> e = i.next();
			// A null value is removed rather than encoded, so the text "null" is never sent.
			if (e.getValue() == null)
			{
				i.remove();
			}
			else if (e.getKey().startsWith(ENCODED_PREFIX))
			{
				// String.valueOf lets non-string values such as numbers be encoded too. The match
				// is case-sensitive, as in HeaderEncoder.
				e.setValue(UrlEncoder.encode(String.valueOf(e.getValue())));
			}
		}
	}
}
