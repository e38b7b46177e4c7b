/*
 * Bundles the shop's payment response with the UUID, response encryption key and security number
 * of the request that produced it, so a later status check can send them again. All fields are
 * fixed at construction, and the invoice and path getters read straight from the response.
 */
package com.ixdaria.cloudbackogo.util.buy;

import com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient;

/**
 * A sent payment: the shop's answer (invoice and the payment page to open) together with what the
 * request carried that the payment-status poll needs again (UUID, response key, security number).
 */
public class BuyManager$ResponseCbkGoPayment
{
	private final BuyManager manager;
	private final String uuid;
	private final String requestRespEncryptKey;
	private final long requestSecurityNum;
	private final ResponseCbkGoPaymentToClient response;

	/**
	 * Package-private, so only code in the util.buy package can create one.
	 */
	BuyManager$ResponseCbkGoPayment(BuyManager manager, String uuid, String requestRespEncryptKey, long requestSecurityNum, ResponseCbkGoPaymentToClient response)
	{
		this.manager = manager;
		this.uuid = uuid;
		this.requestRespEncryptKey = requestRespEncryptKey;
		this.requestSecurityNum = requestSecurityNum;
		this.response = response;
	}

	public BuyManager getManager()
	{
		return manager;
	}

	public String getUUID()
	{
		return uuid;
	}

	public String getInvoiceId()
	{
		// Throws NullPointerException when built with a null response, and getPath does the same.
		return response.getInvoiceId();
	}

	/** The payment page to open in the browser. */
	public String getPath()
	{
		return response.getPath();
	}

	public String getRequestRespEncryptKey()
	{
		return requestRespEncryptKey;
	}

	public long getRequestSecurityNum()
	{
		return requestSecurityNum;
	}

	public ResponseCbkGoPaymentToClient getResponse()
	{
		return response;
	}
}
