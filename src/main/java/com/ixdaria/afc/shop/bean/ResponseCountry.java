package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The country data structure.
 */
public class ResponseCountry extends Key implements ShpConstant
{
	/**
	 * The Code.
	 */
	private String countryCode = null;

	/**
	 * The Label.
	 */
	private String label = null;

	/**
	 * Whether the country has states.
	 */
	private boolean hasState;

	/**
	 * The Postal Code Format.
	 */
	private String postalCodeFormat = null;
	
	/**
	 * hasState stays false until the field constructor or postRead sets it.
	 */
	public ResponseCountry()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCountry");
	}
	
	/**
	 * Constructor
	 * @param countryCode The Country Code.
	 * @param label The label.
	 * @param hasState has state or not 'true' or 'false'
	 * @param postalCodeFormat the Postal Code Format
	 */
	public ResponseCountry(
			String countryCode,
			String label,
			boolean hasState,
			String postalCodeFormat)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCountry");
		
		this.countryCode = countryCode;
		this.label = label;
		this.hasState = hasState;
		this.postalCodeFormat = postalCodeFormat;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		
		// The country code is written under "company-country", the key postRead reads back. Both
		// sides must change together.
		updateValue("company-country", countryCode);
		updateValue("label", label);
		updateValue("has-state", hasState);
		updateValue("postal-code-format", postalCodeFormat);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		countryCode = getStringValue("company-country");
		label = getStringValue("label");
		// Read back as a boolean to match the boolean passed to updateValue.
		hasState = getBooleanValue("has-state");
		postalCodeFormat = getStringValue("postal-code-format");
	}
}
