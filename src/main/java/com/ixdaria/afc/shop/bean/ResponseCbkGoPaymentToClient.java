/*
 * Payment-request response that keeps the invoice id and the payment page path as the string
 * values "invoice-id" and "path" of the inherited value store.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopRespApi;

/**
 * The shop's answer to a subscription payment request: besides its status and message, the
 * invoice it opened and the path of the page where the payment is made.
 */
public class ResponseCbkGoPaymentToClient extends AbstractShopRespApi
{
	public ResponseCbkGoPaymentToClient()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient");
	}

	public ResponseCbkGoPaymentToClient(String sProduct, String sResult, long t, long lRID)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoPaymentToClient", sProduct, sResult, t, lRID);
	}

	public ResponseCbkGoPaymentToClient(String sProduct, String sResult, long t, long lRID, String sInvoiceId, String sPath)
	{
		// Sets the base fields first, then stores both values with the update flag false, whereas
		// the public setters pass true.
		this(sProduct, sResult, t, lRID);
		setInvoiceId(sInvoiceId, false);
		setPath(sPath, false);
	}

	public String getInvoiceId()
	{
		// A failed value access is swallowed and reads as an empty string, the same default that
		// is given to getStringValue, so callers cannot tell the two cases apart.
		try
		{
			return getStringValue("invoice-id", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setInvoiceId(String sInvoiceId)
	{
		setInvoiceId(sInvoiceId, true);
	}

	private void setInvoiceId(String sInvoiceId, boolean isUpdate)
	{
		updateValue("invoice-id", sInvoiceId, isUpdate);
	}

	/** The path (URL) of the page where the payment is made. */
	public String getPath()
	{
		try
		{
			// Same fallback as getInvoiceId: any ValueAccessException yields "".
			return getStringValue("path", "");
		}
		catch (ValueAccessException e)
		{
			return "";
		}
	}

	public void setPath(String sPath)
	{
		setPath(sPath, true);
	}

	private void setPath(String sPath, boolean isUpdate)
	{
		updateValue("path", sPath, isUpdate);
	}
}
