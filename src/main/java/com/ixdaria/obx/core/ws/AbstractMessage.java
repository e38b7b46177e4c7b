/*
 * Converts web-socket messages to and from JSON text. toJson() writes the class's simple name as
 * "type" and lets the subclass add its fields. parseJson() reads "type", creates the matching
 * class and lets it read its fields, so a new message class must be added to the if-chain under
 * its exact simple name.
 */
package com.ixdaria.obx.core.ws;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web-socket message, sent as a JSON object whose "type" field names its class.
 */
public abstract class AbstractMessage
{
	protected abstract void write(JSONObject json);

	protected abstract void read(JSONObject json);

	public String toJson()
	{
		JSONObject json = new JSONObject();
		// Written before the subclass fields: RequestSessionId gives {"type":"RequestSessionId"}.
		json.put("type", getClass().getSimpleName());
		write(json);
		return json.toString();
	}

	/**
	 * @throws IllegalArgumentException if the text is no message of a known type
	 */
	public static AbstractMessage parseJson(String text)
	{
		try
		{
			JSONObject json = new JSONObject(text);
			String type = json.getString("type");
			AbstractMessage msg;
			if ("RequestSessionId".equals(type)) msg = new RequestSessionId();
			else if ("ResponseSessionId".equals(type)) msg = new ResponseSessionId();
			else if ("RequestCbkGoPaymentStatus".equals(type)) msg = new RequestCbkGoPaymentStatus();
			else if ("ResponseCbkGoPaymentStatus".equals(type)) msg = new ResponseCbkGoPaymentStatus();
			else throw new IllegalArgumentException("Unknown message type \"" + type + "\"");
			msg.read(json);
			return msg;
		}
		catch (JSONException e)
		{
			// A missing "type" or malformed text ends here, so callers only ever see
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid message: " + e.getMessage(), e);
		}
	}
}
