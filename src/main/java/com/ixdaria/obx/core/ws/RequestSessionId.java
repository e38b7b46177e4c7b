/*
 * Has no fields, so its JSON holds only the "type" field.
 */
package com.ixdaria.obx.core.ws;

import org.json.JSONObject;

/**
 * Asks the server for a new session id.
 */
public class RequestSessionId extends AbstractRequest
{
	public RequestSessionId()
	{
	}

	protected void write(JSONObject json)
	{
	}

	protected void read(JSONObject json)
	{
	}
}
