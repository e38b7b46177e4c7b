/*
 * Moves the four fields of a payment-status request into and out of JSON; parseJson() uses the
 * package-private constructor, and read() then fills the fields.
 */
package com.ixdaria.obx.core.ws;

import org.json.JSONObject;

/**
 * Asks the shop server for the status of a payment: the payment request's UUID, its invoice id,
 * the key the answer is encrypted with, and the security number.
 */
public class RequestCbkGoPaymentStatus extends AbstractRequest
{
	private String uuid;
	private String invoiceId;
	private String respEncryptKey;
	private long securityNum;

	RequestCbkGoPaymentStatus()
	{
	}

	public RequestCbkGoPaymentStatus(String uuid, String invoiceId, String respEncryptKey, long securityNum)
	{
		this.uuid = uuid;
		this.invoiceId = invoiceId;
		this.respEncryptKey = respEncryptKey;
		this.securityNum = securityNum;
	}

	protected void write(JSONObject json)
	{
		// org.json drops a key whose value is null, and read() turns a missing key back into null;
		// a missing securityNum reads as 0.
		json.put("uuid", uuid);
		json.put("invoiceId", invoiceId);
		json.put("respEncryptKey", respEncryptKey);
		json.put("securityNum", securityNum);
	}

	protected void read(JSONObject json)
	{
		uuid = json.optString("uuid", null);
		invoiceId = json.optString("invoiceId", null);
		respEncryptKey = json.optString("respEncryptKey", null);
		securityNum = json.optLong("securityNum");
	}
}
