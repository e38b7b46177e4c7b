/*
 * Offers UTF-8 percent-encoding for names in REST paths and queries, and a shared Jackson mapper
 * that reads JSON into entity classes while skipping properties they lack.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Encoding helpers of the REST storage clients.
 */
public final class CloudUtils
{
	/**
	 * Configured once at class load; the same instance serves every thread and every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private CloudUtils()
	{
	}

	/**
	 * Percent-encodes a name for a URL path or query in UTF-8; a space becomes %20, not "+".
	 */
	public static String urlEncode(String value) throws CloudException
	{
		// URLEncoder turns a space into "+", "~" into "%7E" and keeps "*"; the replaces fix those.
		// "a b*~" gives "a%20b%2A~". A literal "+" was already "%2B".
		return URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20").replace("%7E", "~").replace("*", "%2A");
	}

	/**
	 * Reads a JSON document into the given entity class; properties the class lacks are skipped.
	 */
	public static <T> T fromJson(String json, Class<T> type) throws IOException
	{
		// JSON that is malformed or does not fit the type fails with an IOException.
		return MAPPER.readValue(json, type);
	}

	public static ObjectMapper getMapper()
	{
		// The shared instance: any change made to it also affects fromJson.
		return MAPPER;
	}
}
