/*
 * Has no setters: only read() fills its fields, with 0 for a missing return code and null for a
 * missing message.
 */
package com.ixdaria.obx.core.ws;

import org.json.JSONObject;

/**
 * The shop server's answer on a payment: a return code and its message.
 */
public class ResponseCbkGoPaymentStatus extends AbstractMessage
{
	private int returnCode;
	private String message;

	public int getReturnCode()
	{
		return returnCode;
	}

	public String getMessage()
	{
		return message;
	}

	protected void write(JSONObject json)
	{
		json.put("returnCode", returnCode);
		json.put("message", message);
	}

	protected void read(JSONObject json)
	{
		returnCode = json.optInt("returnCode");
		message = json.optString("message", null);
	}
}
