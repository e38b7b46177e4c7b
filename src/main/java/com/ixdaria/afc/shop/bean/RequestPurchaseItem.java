/*
 * A nested key for one purchased offer: an offer id and an int quantity, written and read under
 * offer-id and buy-quantity.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class RequestPurchaseItem extends Key implements ShpConstant
{
	private String offerId;
	private int buyQuantity;

	public RequestPurchaseItem()
	{
		super("com.ixdaria.afc.shop.bean.RequestPurchaseItem");
	}

	public RequestPurchaseItem(String offerId, int buyQuantity)
	{
		super("com.ixdaria.afc.shop.bean.RequestPurchaseItem");
		this.offerId = offerId;
		this.buyQuantity = buyQuantity;
	}

	@Override
	protected void preWrite()
	{
		// clearValues() runs before the two updates, unlike the request base classes.
		clearValues();
        updateValue("offer-id", offerId);
		updateValue("buy-quantity", buyQuantity);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		offerId = getStringValue("offer-id");
		// The quantity is read back with getIntegerValue to match the int it was written from.
		buyQuantity = getIntegerValue("buy-quantity");
	}
}
