/*
 * Base for receipt-date responses: entries of type T are stored as sub-keys through
 * addResponseDate, and each subclass reads them back by class in its own getResponseDates.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.util.List;

public abstract class AbstractResponseReceiptDates<T extends ResponseReceiptInfo> extends AbstractShopRespApi
{
	protected AbstractResponseReceiptDates(String sResponseName)
	{
		super(sResponseName);
	}

	protected AbstractResponseReceiptDates(String sResponseName, String sApplication, String sVersion, long t, long lRID)
	{
		super(sResponseName, sApplication, sVersion, t, lRID);
	}
	
	public void addResponseDate(T dValue)
	{
		addSubKey(dValue);
	}
	
	public abstract List<T> getResponseDates();
}
