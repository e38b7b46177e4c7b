package com.ixdaria.obx.core.ws;

import org.json.JSONObject;

/**
 * Asks the shop server for the status of a payment, waiting up to timeout milliseconds.
 */
public class RequestCbkGoPaymentStatus extends AbstractRequest
{
	private String messageId;
	private String initiator;
	private String productId;
	private long timeout;

	RequestCbkGoPaymentStatus()
	{
	}

	public RequestCbkGoPaymentStatus(String messageId, String initiator, String productId, long timeout)
	{
		this.messageId = messageId;
		this.initiator = initiator;
		this.productId = productId;
		this.timeout = timeout;
	}

	protected void write(JSONObject json)
	{
		json.put("messageId", messageId);
		json.put("initiator", initiator);
		json.put("productId", productId);
		json.put("timeout", timeout);
	}

	protected void read(JSONObject json)
	{
		messageId = json.optString("messageId", null);
		initiator = json.optString("initiator", null);
		productId = json.optString("productId", null);
		timeout = json.optLong("timeout");
	}
}
