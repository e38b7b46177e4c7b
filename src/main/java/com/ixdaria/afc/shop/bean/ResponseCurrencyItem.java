package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response Currency Item Info structure.
 */
public class ResponseCurrencyItem extends Key implements ShpConstant
{
	/**
	 * The Currency Code's ISO
	 */
	private String currencyCode = null;

	/**
	 * The Currency Label.
	 */
	private String label = null;

	public ResponseCurrencyItem()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyItem");
	}
	
	/**
	 * Constructor
	 * @param currencyCode	The Currency Code's ISO.
	 * @param label			The Currency Label
	 */
	public ResponseCurrencyItem(
			String currencyCode,
			String label)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyItem");
		
		// Both values are kept as given. Nothing here checks the code against any list.
		this.currencyCode = currencyCode;
		this.label = label;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		// These keys must match postRead. "label" is also used by ResponseCountry, but each object
		// keeps its own values.
		updateValue("currency-code", currencyCode);
		updateValue("label", label);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		currencyCode = getStringValue("currency-code");
		label = getStringValue("label");
	}
}
