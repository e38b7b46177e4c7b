/*
 * Receipt-dates response whose entries are ResponseCbkGoReceiptInfo sub-keys; getResponseDates
 * reads back the sub-keys of that class, which are added through the inherited addResponseDate.
 */
package com.ixdaria.afc.shop.bean;

import java.util.List;

public class ResponseCbkGoReceiptDates extends AbstractResponseReceiptDates<ResponseCbkGoReceiptInfo>
{
	public ResponseCbkGoReceiptDates()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptDates");
	}

	public ResponseCbkGoReceiptDates(String sProduct, String sResult, long t, long lRID)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCbkGoReceiptDates", sProduct, sResult, t, lRID);
	}

	@Override
	public List<ResponseCbkGoReceiptInfo> getResponseDates()
	{
		return getSubKeys(ResponseCbkGoReceiptInfo.class);
	}	
}
