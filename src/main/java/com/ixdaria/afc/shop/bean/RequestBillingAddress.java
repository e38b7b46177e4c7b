/*
 * A nested key carrying a billing address as six string values, with no action name or common
 * request fields. postRead fills the fields when reading and preWrite writes them back out.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class RequestBillingAddress extends Key implements ShpConstant
{
	private String street1;
	private String street2;
	private String companyCity;
	private String state;
	private String postalCode;
	private String companyCountry;

	public RequestBillingAddress()
	{
		// Both constructors use the fully qualified class name as the root key name, so keys built
		// either way share one name.
		super("com.ixdaria.afc.shop.bean.RequestBillingAddress");
	}

	public RequestBillingAddress(String street1, String street2, String companyCity, String state,
	                             String postalCode, String companyCountry)
	{
		super("com.ixdaria.afc.shop.bean.RequestBillingAddress");
		this.street1         = street1;
		this.street2         = street2;
		this.companyCity     = companyCity;
		this.state           = state;
		this.postalCode      = postalCode;
		this.companyCountry  = companyCountry;
	}

	@Override
	protected void preWrite()
	{
		// clearValues() runs before the six updates, unlike the request base classes, which keep
		// existing values.
		clearValues();
        updateValue("street1", street1);
		updateValue("street2", street2);
		updateValue("company-city", companyCity);
		updateValue("state", state);
		updateValue("postal-code", postalCode);
		updateValue("company-country", companyCountry);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		// Each field is taken from its value name; the names use dashes where the fields use camel
		// case, e.g. company-city for companyCity.
		street1                   = getStringValue("street1");
		street2                   = getStringValue("street2");
		companyCity               = getStringValue("company-city");
		state                     = getStringValue("state");
		postalCode                = getStringValue("postal-code");
		companyCountry            = getStringValue("company-country");
	}
}
