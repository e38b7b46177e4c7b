/*
 * Request bean for the GetPlanInfo call, carrying one invoice id stored under "invoice-id" in the
 * base class's keyed values. The full constructor stores it with the update flag false and the
 * public setter with true. The getter reads with default "" and maps a ValueAccessException to ""
 * too.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.ValueAccessException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestCbkGoPlanInfo extends AbstractShopReqApi
{
	public RequestCbkGoPlanInfo()
	{
		super("com.ixdaria.afc.shop.bean.RequestCbkGoPlanInfo", "GetPlanInfo");
	}

	public RequestCbkGoPlanInfo(String sProduct, 
								String sRequest, 
								String sUserId, 
								String sLogin,
								String sPassword,
								byte[] baData, 
								long t, 
								long lRID,
								String sInvoiceId)
	{
		super("com.ixdaria.afc.shop.bean.RequestCbkGoPlanInfo", "GetPlanInfo", sProduct, sRequest, sUserId, sLogin, sPassword, baData, t, lRID);
		setInvoiceId(sInvoiceId, false);
	}
	
	public String getInvoiceId()
	{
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
}
