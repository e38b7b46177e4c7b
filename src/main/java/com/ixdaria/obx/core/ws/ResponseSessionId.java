/*
 * Holds the session id read from the message, or null when the key is missing.
 */
package com.ixdaria.obx.core.ws;

import org.json.JSONObject;

/**
 * The session id the server gave.
 */
public class ResponseSessionId extends AbstractMessage
{
	private String sessionId;

	public String getSessionId()
	{
		return sessionId;
	}

	protected void write(JSONObject json)
	{
		json.put("sessionId", sessionId);
	}

	protected void read(JSONObject json)
	{
		sessionId = json.optString("sessionId", null);
	}
}
