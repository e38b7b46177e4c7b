/*
 * Receipt-dates response typed on the base ResponseReceiptInfo; entries go in through
 * addResponseDate, and getResponseDates reads back the sub-keys of class ResponseReceiptInfo.
 */
package com.ixdaria.afc.shop.bean;

import java.util.List;

public class ResponseReceiptDates extends AbstractResponseReceiptDates<ResponseReceiptInfo>
{
	public ResponseReceiptDates()
	{
		super("com.ixdaria.afc.shop.bean.ResponseReceiptDates");
	}

	public ResponseReceiptDates(String sProduct, String sResult, long t, long lRID)
	{
		super("com.ixdaria.afc.shop.bean.ResponseReceiptDates", sProduct, sResult, t, lRID);
	}

	@Override
	public List<ResponseReceiptInfo> getResponseDates()
	{
		return getSubKeys(ResponseReceiptInfo.class);
	}	
}
