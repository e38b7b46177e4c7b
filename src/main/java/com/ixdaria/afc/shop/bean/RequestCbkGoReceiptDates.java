/*
 * Receipt-dates request. Both constructors pass the base class this class's fully qualified name
 * and the operation name "GetReceiptDates"; the second also fills in the product, credentials,
 * data, time and request id.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;

/** Asks the shop for the receipt dates of a subscription. */
public class RequestCbkGoReceiptDates extends AbstractShopReqApi
{
	public RequestCbkGoReceiptDates()
	{
		super("com.ixdaria.afc.shop.bean.RequestCbkGoReceiptDates", "GetReceiptDates");
	}

	public RequestCbkGoReceiptDates(String sProduct, 
								String sRequest, 
								String sUserId, 
								String sLogin,
								String sPassword,
								byte[] baData, 
								long t, 
								long lRID)
	{
		super("com.ixdaria.afc.shop.bean.RequestCbkGoReceiptDates", "GetReceiptDates", sProduct, sRequest, sUserId, sLogin, sPassword, baData, t, lRID);
	}
}
